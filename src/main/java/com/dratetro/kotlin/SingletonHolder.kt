/*
 * Creates one instance on first request from the creator and its argument, using double-checked
 * locking on a volatile field. Arguments passed after creation are ignored.
 */
package com.dratetro.kotlin

abstract class SingletonHolder<T : Any, A>(creator: (A) -> T) {
    internal var creator: ((A) -> T)? = creator
    @Volatile var instance: T? = null

    fun initialize(arg: A) {
        getInstance(arg)
    }

    fun getInstance(arg: A): T {
        val i = instance ?: synchronized(this) { instance ?: creator!!(arg).also { instance = it } }
        return i
    }

    /** The instance if one was created, without creating it. */
    @JvmName("getInstanceIfCreated")
    fun getInstance(): T? = instance
}
