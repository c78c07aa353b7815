/*
 * Sealed, serializable family of search-provider results. Each subtype carries a @SerialName
 * discriminator so polymorphic decoding can choose it. Assets wraps asset records that have a
 * location, remaining minutes and optional rooms. BochumAppointments wraps tagged entries whose
 * attributes are all strings. Asset writes equals and hashCode by hand so that records with equal
 * room arrays are treated as equal.
 */
package com.dratetro.base.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ProviderResult {
    @Serializable
    @SerialName("AssetSearchProvider")
    data class Assets(val def: List<Asset>) : ProviderResult() {
        @Serializable
        data class Asset(
            val assetAlias: String,
            val assetName: String,
            val attributes: Map<String, String>? = null,
            val location: GuideLocation,
            val remainingMinutes: Int,
            val room: Array<Room>? = null,
        ) {
            // Compares the room array by content rather than by identity.
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as Asset

                // A null room list and a non-null one never match, while two nulls do. Two arrays
                // match only when each element pair is equal under Room's data-class equals.
                if (room != null) {
                    if (other.room == null) return false
                    if (!room.contentEquals(other.room)) return false
                } else if (other.room != null) return false
                if (assetAlias != other.assetAlias) return false
                if (assetName != other.assetName) return false
                if (attributes != other.attributes) return false
                if (location != other.location) return false
                return remainingMinutes == other.remainingMinutes
            }

            /**
             * Combines the fields with the multiply-by-31 scheme and uses contentHashCode for
             * rooms, which keeps hashes consistent with equals. Null attributes and null rooms
             * each contribute 0.
             */
            override fun hashCode(): Int {
                var result = assetAlias.hashCode()
                result = 31 * result + assetName.hashCode()
                result = 31 * result + (attributes?.hashCode() ?: 0)
                result = 31 * result + location.hashCode()
                result = 31 * result + remainingMinutes
                result = 31 * result + (room?.contentHashCode() ?: 0)
                return result
            }

            /**
             * Only roomId is required. When absent, floor decodes as 0 and contentMode as -1; the
             * other optional fields decode as null.
             */
            @Serializable
            data class Room(
                val roomId: Int,
                val buildingId: Int? = null,
                val floor: Int? = 0,
                val roomName: String? = null,
                val color: String? = null,
                val bgColor: String? = null,
                val textColor: String? = null,
                val connectedTag: String? = null,
                val roomHandle: String? = null,
                val roomUri: String? = null,
                val panoramaUri: String? = null,
                val panoramaThumbUri: String? = null,
                val contentMode: Int? = -1,
                val externalIdentifier: String? = null,
                val xetalIdentifier: String? = null,
                val statistics: Statistics? = null,
            ) {
                @Serializable
                data class Statistics(
                    val visitors: Int? = null,
                    val offset: Int? = null,
                    val maxVisitors: Int? = null,
                )
            }
        }
    }

    /**
     * Decoded when the discriminator is "BochumTerminSearchProvider".
     */
    @Serializable
    @SerialName("BochumTerminSearchProvider")
    data class BochumAppointments(
        val def: List<BochumTerminSearchResult>,
    ) : ProviderResult() {
        @Serializable
        data class BochumTerminSearchResult(
            val tag: String,
            val attributes: Attributes,
        ) {
            /**
             * Every field is a required string, so decoding fails if any of them is missing.
             */
            @Serializable
            data class Attributes(
                val uid: String,
                val status: String,
                val unit: String,
                val number: String,
                val resource: String,
                val room: String,
                val time: String,
            )
        }
    }
}
