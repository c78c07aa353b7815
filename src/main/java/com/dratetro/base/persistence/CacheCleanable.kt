package com.dratetro.base.persistence

/**
 * Lets a cache evict a single entry by its UID.
 */
interface CacheCleanable<UID> {

	/**
	 * Clears the object with the given UID from the cache.
	 *
	 * @param uid The UID of the object to clear in the cache
	 */
	fun clearCache(uid: UID)
}
