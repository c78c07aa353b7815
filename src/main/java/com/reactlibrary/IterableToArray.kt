/*
 * Function object that hands any iterable to Utils.toArray and returns that result.
 */
package com.reactlibrary

object IterableToArray: (Iterable<*>) -> Any? {

    override fun invoke(it: Iterable<*>): Any? {
        return Utils.toArray(it)
    }

}
