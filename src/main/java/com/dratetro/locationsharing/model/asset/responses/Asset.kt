/*
 * Deserialized asset record carrying an alias, a name, optional string attributes, a location,
 * remaining minutes and optional rooms. Arrays compare by reference, so equals and hashCode are
 * written by hand: two assets whose room arrays hold equal contents then match and hash alike.
 */
package com.dratetro.locationsharing.model.asset.responses

import com.dratetro.base.data.GuideLocation
import kotlinx.serialization.Serializable

@Serializable

data class Asset(
    val assetAlias: String,

    val assetName: String,

    val attributes: Map<String, String>?,

    val location: GuideLocation,

    val remainingMinutes: Int,

    val room: Array<Room>? = null
) {
    // Compares the room array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Asset

        if (assetAlias != other.assetAlias) return false
        if (assetName != other.assetName) return false
        if (attributes != other.attributes) return false
        if (location != other.location) return false
        if (remainingMinutes != other.remainingMinutes) return false
        // Rooms match only if both are null or both hold equal elements in the same order.
        if (room != null) {
            if (other.room == null) return false
            if (!room.contentEquals(other.room)) return false
        } else if (other.room != null) return false

        return true
    }

    /**
     * Returns null when the attributes map is absent or lacks the key.
     */
    fun getAttribute(key: String): String? {
        return attributes?.get(key)
    }

    override fun hashCode(): Int {
        var result = assetAlias.hashCode()
        result = 31 * result + assetName.hashCode()
        result = 31 * result + (attributes?.hashCode() ?: 0)
        result = 31 * result + location.hashCode()
        result = 31 * result + remainingMinutes
        // Uses contentHashCode to stay consistent with contentEquals; null rooms add 0.
        result = 31 * result + (room?.contentHashCode() ?: 0)
        return result
    }
}
