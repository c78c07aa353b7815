/*
 * Holds the app's front-end data types as nested classes: route, destination, POI, room, guide,
 * category and preference models. Destination, Poi, RoomOverlay and Favourite use identity based
 * on tags rather than the generated data-class equality, so they can be matched against each other
 * by tag. Two types build themselves from other models through secondary constructors:
 * ImageResource from an Image.Resource, and Preference from a Preferences entry read with a
 * Context. Room nests its content entries, their Type enum and its colouring.
 */
package com.dratetro.app.android.dratetro.base.data

import android.content.Context
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.base.data.Image
import com.dratetro.base.data.Location
import com.dratetro.base.data.ProviderResult
import com.dratetro.base.data.Waypoint
import com.google.gson.annotations.SerializedName
import java.util.Locale
import org.threeten.bp.Instant

/**
 * The nested types do not extend Frontend, so it acts only as a grouping scope and not as a closed
 * hierarchy for when-matching.
 */
sealed class Frontend {
    /** Frontend Directions **/
    data class Route(val waypoints: List<Waypoint>)

    /**
     * Only tag defines identity, so two Destinations with the same tag but different names,
     * distances or dates are equal and hash alike.
     */
    data class Destination(
        val tag: String,
        val name: String?,
        val distance: Double?,
        val location: Location?,
        val imagery: Backend.Imagery?,
        val guideID: Long?,
        val date: Instant? = null,
        val type: String = "Standard",
        val extra: ProviderResult.BochumAppointments.BochumTerminSearchResult.Attributes? = null,
        val area: String? = null,
        val accessibilityDescription: String? = null,
        val keywords: List<String> = emptyList()
    ) {
        /**
         * Passes "Standard" and a null extra explicitly, so area, accessibilityDescription and
         * keywords fall back to the primary constructor's defaults (null, null, empty list).
         */
        constructor(
            tag: String,
            name: String?,
            distance: Double?,
            location: Location?,
            imagery: Backend.Imagery?,
            guideID: Long?,
            date: Instant? = null
        ) : this(tag, name, distance, location, imagery, guideID, date, "Standard", null)

        /**
         * A Destination also equals a plain String holding its tag: for tag "A1",
         * dest.equals("A1") is true, but "A1".equals(dest) is false because String.equals only
         * matches Strings.
         */
        override fun equals(other: Any?): Boolean = when (other) {
            is String -> tag == other
            is Destination -> tag == other.tag
            is Poi -> tag == other.tag
            is RoomOverlay -> tag == other.tag
            else -> false
        }

        /**
         * Hashing on tag alone keeps hash sets and maps consistent with the tag-only equals above.
         */
        override fun hashCode(): Int {
            return tag.hashCode()
        }
    }

    data class Position(
        val guideID: Int,
        val location: Location,
        val bearing: Double,
        val accuracy: Double,
        val type: String,
        val time: Instant
    )

    data class Category(
        val id: Int,
        val ord: Int = 0,
        val key: String,
        val name: String,
        val imagery: Backend.Imagery,
        val destinations: List<Destination>,
    )

    data class RoomImageTypeWrapper(val tag: String, val fallbackToDefaultImage: Boolean = false)
    data class CampaignImageTypeWrapper(val id: Int, val panorama: Boolean = false)
    data class TagImageTypeWrapper(val tag: String, val categoryFallback: Boolean = false)
    data class TagWrapper(val tag: String)
    data class QuickSearchWrapper(val fileName: String, val fileExtension: String?)

    data class QuickSearch(
        val query: String,
        val secondaryQuery: String?,
        val description: String,
        val imagery: String?,
        val buildingId: Int
    )

    @Deprecated("Use datastructures", replaceWith = ReplaceWith("Image.Resource"))
    data class ImageResource(
        val remote: String? = null,
        val uri: String? = null,
        val updateInstant: Instant? = null,
        val format: Image.Format = Image.Format.UNKNOWN
    ) {
        /**
         * The resource's origin becomes remote, and its update instant is passed through
         * Instants.map to fit the threeten Instant field.
         */
        constructor(resource: com.dratetro.base.data.Image.Resource) : this(
            resource.origin, resource.uri, Instants.map(resource.updateInstant), resource.format
        )
    }

    data class Favourite(val id: Int, val destination: Destination) {
        /**
         * Favourites compare by id against each other but by destination tag against Poi and
         * RoomOverlay; a bare Destination never equals a Favourite.
         */
        override fun equals(other: Any?): Boolean = when (other) {
            is Favourite -> id == other.id
            is Poi -> destination.tag == other.tag
            is RoomOverlay -> destination.tag == other.tag
            else -> false
        }

        /**
         * The hash is taken from the destination tag, not from id.
         */
        override fun hashCode(): Int {
            return destination.tag.hashCode()
        }
    }

    @Deprecated("Use from kore")
    data class RouteFlavour(val id: Int, val name: String, val description: String?)

    data class Guide(
        @SerializedName("guideId") val id: Int,
        @SerializedName("guideName") val name: String,
        @SerializedName("guideDescription") val description: String,
        val imagery: Backend.Imagery,
        val address: Backend.Address,
        val appTheme: Theme,
        val mapTheme: String,
        @Deprecated("Use 'imagery'") val logo: String,
        val rootTag: String?
    )

    data class Theme(
        val primaryColor: String,
        val secondaryColor: String,
        val accentColor: String? = null
    )


    data class PreferenceSection(val name: String, val data: List<Preference>)
    data class Preference(val name: String, val key: String, val value: Any?, val description: String?, val type: String) {
        /**
         * A null name from the preference is replaced with "Name missing", and type is stored as
         * the enum constant's name string.
         */
        constructor(preference: Preferences, context: Context) : this(
            preference.getName(context) ?: "Name missing",
            preference.getKey(context),
            preference.getValue(context),
            preference.getDescription(context),
            preference.type.name
        )
    }

    data class Poi(
        val tag: String,
        val name: String?,
        val description: String?,
        val category: String?,
        val location: Location,
        var imagery: Backend.Imagery? = null,
        val clusterPriority: Int = 0,
        val showPoiTitle: Boolean = false,
        val mapImageType: String? = null,
        val iconSize: Int?,
        val showWhileNavigating: Boolean = false
    ){
        /**
         * Matches other Pois and RoomOverlays by tag, and Favourites by their destination tag.
         */
        override fun equals(other: Any?): Boolean = when (other) {
            is Poi -> tag == other.tag
            is Favourite -> tag == other.destination.tag
            is RoomOverlay -> tag == other.tag
            else -> false
        }

        override fun hashCode(): Int {
            return tag.hashCode()
        }

    }

    data class MultiRoute(
        val route_id: Int,
        val name: String,
        val description: String?,
        val destinations: List<String>?,
        val resumable: Boolean = false
    )

    data class RoomOverlay(
        val roomID: String,
        val tag: String,
        val name: String?,
        val color: String,
        val corners: List<Location>,
        val showWIconhileNavigating: Boolean = false
    ) {
        /**
         * Equality uses tag, not roomID, so two overlays with different roomIDs but the same tag
         * are equal.
         */
        override fun equals(other: Any?): Boolean =
            when (other) {
                is Poi -> tag == other.tag
                is Favourite -> tag == other.destination.tag
                is RoomOverlay -> tag == other.tag
                else -> false
            }

        override fun hashCode(): Int {
            return tag.hashCode()
        }
    }

    data class Room(
        val roomID: Long,
        val tag: String,
        val name: String,
        val externalIdentifier: String?,
        val content: List<Content>,
        val coloring: Coloring,
        val imagery: Backend.Imagery
    ) {
        data class Content(
            val type: Type?,
            val name: String,
            val value: String,
            val ordinal: Int,
            val icon: String? = null
        ) {
            enum class Type {
                TEXT,
                TELEPHONE,
                EMAIL,
                WEBSITE,
                HOURS,
                OWNER,
                FAX,
                ROOM_NUMBER,
                CONTENT,
                EQUIPMENT,
                DESCRIPTION,
                MEDIA_VIDEO,
                MEDIA_AUDIO,
                FREE_SINGLE,
                FREE_MULTI,
                CAMPAIGN_AUDIO;

                /**
                 * Lowercases with Locale.US so the result does not depend on the device locale;
                 * TELEPHONE becomes "telephone".
                 */
                override fun toString(): String {
                    return name.lowercase(Locale.US)
                }

                companion object {
                    /**
                     * Null input gives null; otherwise the string is uppercased with Locale.US and
                     * looked up with valueOf, so "email" gives EMAIL, while an unknown name such
                     * as "phone" makes valueOf throw IllegalArgumentException. Together with
                     * toString this round-trips every constant.
                     */
                    fun get(type: String?): Type? {
                        return if (type != null) valueOf(type.uppercase(Locale.US)) else null
                    }
                }
            }
        }

        data class Coloring(
            val overlay: String?,
            val background: String?,
            val text: String?
        )
    }
    data class Floor(val numeric: Int, val name: String)
}
