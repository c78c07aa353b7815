package com.dratetro.base.persistence

/**
 * Lookups by UID; entries that are not cached are null or left out.
 */
interface CacheReadable<UID, Type> {

	/**
	 * Queries the stored object with the given UID.
	 *
	 * @param uid The UID of the object to retrieve from the cache
	 * @return The object, if in cache
	 */
	fun fromCache(uid: UID): Type?

	/**
	 * Queries the stored objects with the given UIDs.
	 *
	 * @param uids The UIDs of the objects to retrieve from the cache
	 *
	 * @return The objects present in the cache
	 */
	fun allFromCache(uids: List<UID>?): List<Type>
}
