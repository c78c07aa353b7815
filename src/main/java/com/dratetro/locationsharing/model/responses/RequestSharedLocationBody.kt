/*
 * Wraps an optional serialized array of shared location responses and compares instances by array
 * contents.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class RequestSharedLocationBody(
    val RequestSharedLocation: Array<RequestSharedLocationResponse?>? = null
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestSharedLocationBody) return false
        // contentEquals treats two null arrays as equal, so two bodies with no array compare
        // equal.
        if (!RequestSharedLocation.contentEquals(other.RequestSharedLocation)) return false
        return true
    }

    override fun hashCode(): Int {
        return RequestSharedLocation.contentHashCode()
    }
}
