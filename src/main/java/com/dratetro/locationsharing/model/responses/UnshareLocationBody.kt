/*
 * Holds the optional "UnshareLocation" array, null when absent, and compares instances by array
 * contents.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UnshareLocationBody(@SerialName(value = "UnshareLocation")
                          val unshareShareLocation: Array<RequestSharedLocationResponse>? = null){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UnshareLocationBody
        // Compares element by element, so two null arrays are equal; default array equality would
        // compare references only.
        return unshareShareLocation.contentEquals(other.unshareShareLocation)
    }

    override fun hashCode(): Int {
        return unshareShareLocation.contentHashCode()
    }
}
