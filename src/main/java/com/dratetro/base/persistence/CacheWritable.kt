package com.dratetro.base.persistence

/**
 * Storing takes only the value, unlike reading and clearing, which take a UID.
 */
interface CacheWritable<Type> {

	/**
	 * Stores the given object in the cache.
	 *
	 * @param value The object to cache
	 *
	 * @return True if the object was stored in the cache, else false
	 */
	fun toCache(value: Type): Boolean
}
