/*
 * Creates one T lazily from the argument of the first getInstance(arg) call, and later arguments
 * are ignored.
 */
package com.dratetro.app.android.dratetro.base.simplification

abstract class SingletonHolder<T, A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    var instance: T? = null

    /** The instance if one was created, without creating it. */
    @JvmName("getInstanceIfCreated")
    fun getInstance(): T? = instance

    open fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        // Checking again under the lock means two racing threads create the instance only once,
        // and @Volatile makes the stored instance visible to the check outside the lock.
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                created
            }
        }
    }
}
