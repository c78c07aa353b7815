/*
 * Declares an empty serializable singleton object, deprecated without any replacement given.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

@Deprecated("Replace with something that actually does what's needed ;-)")
@Serializable
object TBC
