/*
 * Combines cache writing and UID-based reading into one contract.
 */
package com.dratetro.base.persistence

interface CacheFactory<UID, Type>: CacheWritable<Type>, CacheReadable<UID, Type>
