/*
 * Pairs an event key with an optional untyped payload. Key maps each enum entry to a wire string,
 * and get resolves a string back to its entry by scanning all entries, falling back to UNKNOWN.
 * Data is a sealed family of typed payloads, of which AmbiguousFloor carries a floor estimate and
 * an optional current floor.
 */
package com.dratetro.base.data

data class Event(val key: Key, val payload: Any? = null) {
    /**
     * Enum names and wire strings can differ, e.g. FIRST_LAUNCH is carried as "FIRST_START", so
     * lookups must use key, not name.
     */
    enum class Key(val key: String) {
        UNKNOWN(""),
        ERROR("ERROR"),
        ERROR_INVALID_TAG("INVALID_TAG"),
        FIRST_LAUNCH("FIRST_START"),
        TAG_PROCESSED("TAG_PROCESSED"),
        GUIDE_CHANGED("GUIDE_CHANGED"),
        GUIDE_UPDATED("GUIDE_DATA_UPDATED"),
        MAP_COMPLETE("MAP_COMPLETE"),
        MAP_ROTATED("MAP_ROTATED"),
        MAP_ROTATION_LOCK_CHANGED("MAP_ROTATION_LOCK_CHANGED"),
        MAP_FLOOR_CHANGE("DISPLAYED_FLOOR_CHANGED"),
        MAP_FOLLOW_USER_CHANGED("MAP_FOLLOW_USER_CHANGED"),
        MAP_LONGPRESS("MAP_LONGPRESS"),
        ROOM_TAPPED("ROOM_TAPPED"),
        POI_TAPPED("POI_TAPPED"),
        ASSET_TAPPED("ASSET_DETAILS"),
        LOCATION_SHARE_TAPPED("LOCATION_SHARE_TAPPED"),
        USER_FLOOR_CHANGED("USER_FLOOR_CHANGED"),
        USER_FLOOR_AMBIGUOUS("AMBIGUOUS_FLOOR"),
        USER_POSITION_UPDATED("USER_POSITION_UPDATED"),
        USER_ROTATION_UPDATED("USER_ROTATION_UPDATED"),
        ROUTE_CALCULATING("ROUTE_CALCULATING"),
        ROUTE_CALCULATED("ROUTE_CALCULATED"),
        REROUTE_ISSUED("REROUTE_ISSUED"),
        ROUTE_UPDATED("ROUTE_UPDATED"),
        ROUTE_UPDATED_INTERNALLY("ROUTE_UPDATED_INTERNALLY"),
        ROUTE_ERROR("ROUTING_FAILED"),
        MULTI_ROUTE_CALCULATED("MULTI_ROUTE_CALCULATED"),
        MULTI_ROUTE_UPDATED("MULTI_ROUTE_UPDATED"),
        MULTI_ROUTE_CALCULATED_INTERNAL("MULTI_ROUTE_CALCULATED_INTERNAL"),
        ROUTING_USER_WAYPOINT("ROUTING_USER_WAYPOINT"),
        ROUTING_WAYPOINT_REACHED("ROUTING_WAYPOINT_REACHED"),
        ROUTING_FINISHED("ROUTING_FINISHED"),
        ROUTING_CANCELED("ROUTE_CANCELED"),
        ROUTE_STARTED("ROUTE_STARTED"),
        NAVIGATION_PAUSED("NAVIGATION_PAUSED"),
        NAVIGATION_RESUMED("NAVIGATION_RESUMED"),
        CAMPAIGN_ENTERED("CAMPAIGN_ENTERED"),
        CAMPAIGN_EXITED("CAMPAIGN_EXITED"),
        LOCATION_SHARE_UPDATE("LOCATION_SHARE_UPDATED"),
        LOCATION_SHARE_ENDED("LOCATION_SHARE_DID_END"),
        LOCATION_SHARE_FAILED("LOCATION_SHARE_FAILED"),
        LOCATION_SHARING_NOTIFICATION_TAPPED("LOCATION_SHARING_SHOW"),
        ASSET_UPDATED("ASSET_UPDATED"),
        TICKET_TAPPED("TICKET_TAPPED"),
        LOW_BATTERY("LOW_BATTERY")
        ;

        companion object {
            /**
             * Matching is exact and case-sensitive, e.g. get("ROUTING_FAILED") returns
             * ROUTE_ERROR, while get("ROUTE_ERROR") returns UNKNOWN because no entry has that
             * string as its key.
             */
            fun get(type: String): Key {
                // Every key string is distinct, so the first match is the only match.
                for(key in values()) {
                    if(key.key == type)
                        return key
                }
                return UNKNOWN
            }
        }
    }

    sealed class Data

    /**
     * current defaults to null, so a payload can carry just the estimate.
     */
    data class AmbiguousFloor(val estimate: Int, val current: Int? = null): Data()
}
