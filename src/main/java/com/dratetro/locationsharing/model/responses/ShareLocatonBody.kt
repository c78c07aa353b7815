/*
 * Serializable body that wraps the array of shared-location results.
 */
package com.dratetro.locationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class ShareLocatonBody(
    val ShareLocation: Array<ShareLocationResponse>
) {
    /**
     * A data class compares array properties by reference, so equality is overridden to compare
     * the array contents element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ShareLocatonBody) return false

        if (!ShareLocation.contentEquals(other.ShareLocation)) return false

        return true
    }

    /**
     * Hashes the contents so that equal bodies also give equal hash codes.
     */
    override fun hashCode(): Int {
        return ShareLocation.contentHashCode()
    }
}
