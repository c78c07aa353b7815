/*
 * Declares a single call returning a Locations value, which may be null.
 */
package com.dratetro.base

import com.dratetro.base.data.Locations

interface LocationProvider {
    fun getLocation(): Locations?
}
