/*
 * Base type for a unit of work that Delay runs later.
 */
package com.dratetro.locationsharing.utils

abstract class DelayedWork {
    abstract fun run()
}
