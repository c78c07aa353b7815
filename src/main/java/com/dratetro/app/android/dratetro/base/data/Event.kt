package com.dratetro.app.android.dratetro.base.data

/**
 * Event model for posting events.
 *
 * @property key The key for the event.
 * @property payload The data package for the event.
 */
@Deprecated(message = "Migrated to DataStructures", replaceWith = ReplaceWith(expression = "Event", imports = arrayOf("com.dratetro.base.data")))
/**
 * payload is untyped, so its shape depends on the key and a receiver has to cast it.
 */
data class Event(val key: Key, val payload: Any? = null) {

    /**
     * Valid keys for the events.
     *
     * @property key The key string that is used for the event.
     */
    enum class Key(val key: String) {

        /**
         * get returns this for any string that matches no other key.
         */
        UNKNOWN(""),
        ERROR("ERROR"),
        ERROR_INVALID_TAG("INVALID_TAG"),
        /**
         * Constant names and wire strings can differ. get matches the string, so changing a string
         * changes what is recognised, while renaming a constant does not.
         */
        ERROR_AUTHENTICATION_REQUIRED("AUTHENTICATION_TAG_SCANNED"),
        FIRST_LAUNCH("FIRST_START"),
        TAG_PROCESSED("TAG_PROCESSED"),
        GUIDE_CHANGED("GUIDE_CHANGED"),
        MAP_COMPLETE("MAP_COMPLETE"),
        USER_FLOOR_CHANGED("USER_FLOOR_CHANGED"),
        MAP_FLOOR_CHANGE("DISPLAYED_FLOOR_CHANGED"),
        MAP_ROTATED("MAP_ROTATED"),
        MAP_ROTATION_LOCK_CHANGED("MAP_ROTATION_LOCK_CHANGED"),
        MAP_FOLLOW_USER_CHANGED("MAP_FOLLOW_USER_CHANGED"),
        MAP_LONGPRESS("MAP_LONGPRESS"),
        ROOM_TAPPED("ROOM_TAPPED"),

        /** Event sent when a POI is tapped. */
        POI_TAPPED("POI_TAPPED"),
        /**
         * For example, get("ASSET_DETAILS") returns ASSET_TAPPED, while get("ASSET_TAPPED")
         * returns UNKNOWN.
         */
        ASSET_TAPPED("ASSET_DETAILS"),

        /** Transmits the new position of the user on the map. **/
        USER_POSITION_UPDATED("USER_POSITION_UPDATED"),

        /** Transmits the new rotation of the user on the map. **/
        USER_ROTATION_UPDATED("USER_ROTATION_UPDATED"),
        ROUTE_CALCULATING("ROUTE_CALCULATING"),
        ROUTE_CALCULATED("ROUTE_CALCULATED"),
        REROUTE_ISSUED("REROUTE_ISSUED"),
        ROUTE_UPDATED("ROUTE_UPDATED"),
        ROUTE_UPDATED_INTERNALLY("ROUTE_UPDATED_INTERNALLY"),
        ROUTE_ERROR("ROUTING_FAILED"),
        MULTI_ROUTE_CALCULATED("MULTI_ROUTE_CALCULATED"),
        MULTI_ROUTE_CALCULATED_INTERNAL("MULTI_ROUTE_CALCULATED_INTERNAL"),
        ROUTING_USER_WAYPOINT("ROUTING_USER_WAYPOINT"),
        ROUTING_INTERMEDIATE("ROUTING_WAYPOINT_REACHED"),
        ROUTING_FINISHED("ROUTING_FINISHED"),
        ROUTING_CANCELED("ROUTE_CANCELED"),
        ROUTE_STARTED("ROUTE_STARTED"),
        CAMPAIGN_ENTERED("CAMPAIGN_ENTERED"),
        CAMPAIGN_EXITED("CAMPAIGN_EXITED"),
        LOCATION_SHARE_TAPPED("LOCATION_SHARE_TAPPED"),
        LOCATION_SHARE_UPDATE("LOCATION_SHARE_UPDATED"),
        LOCATION_SHARE_ENDED("LOCATION_SHARE_DID_END"),
        LOCATION_SHARE_FAILED("LOCATION_SHARE_FAILED"),
        LOCATION_SHARING_NOTIFICATION_TAPPED("LOCATION_SHARING_SHOW"),
        /** Event sent when an asset has been updated. */
        ASSET_UPDATED("ASSET_UPDATED"),
        TICKET_TAPPED("TICKET_TAPPED"),

        /** Sent when a low battery is detected. */
        LOW_BATTERY("LOW_BATTERY"),
        PARKING_TAG_SCANNED("PARKING_TAG_SCANNED");

        /**
         * get scans every value in turn and never throws, unlike valueOf. If two constants shared
         * a string, the one declared first would win.
         */
        companion object {

            /** Returns the key with the given key string, or [UNKNOWN] if none matches. */
            fun get(type: String) = values().find { it.key == type } ?: UNKNOWN

        }

    }

}
