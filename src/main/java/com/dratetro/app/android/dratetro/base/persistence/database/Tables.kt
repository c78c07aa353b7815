package com.dratetro.app.android.dratetro.base.persistence.database

import com.dratetro.base.persistence.GuideFeature
import com.dratetro.base.persistence.GuideMetadata
import com.dratetro.base.persistence.GuideModule

import com.google.gson.annotations.SerializedName

import net.sqlcipher.database.SQLiteDatabase

/**
 * The tables and views of the cache database, by the names the queries use.
 *
 * The Guide content tables come from the SQL script the backend sends with a Guide
 * (`GetBuildingViaId`), so they are only named here. The tables the app fills itself are
 * [Creatable]: each creates itself (and its indices) if it does not exist yet.
 */
sealed class Tables(@get:JvmName("tableName") val tableName: String) {
    /** The table name, in the call form Java and some Kotlin callers use. */
    fun getTableName(): String = tableName

    sealed class Creatable(tableName: String, private vararg val statements: String) : Tables(tableName) {
        open fun create(db: SQLiteDatabase) = statements.forEach { db.execSQL(it) }
    }

    object Address : Creatable("address", """CREATE TABLE IF NOT EXISTS address (id INTEGER PRIMARY KEY,
        administrativarea TEXT, city TEXT, thoroughfare TEXT, thoroughfare_no TEXT, postalcode TEXT, lat REAL, lon REAL)""")

    object Images : Creatable("images", """CREATE TABLE IF NOT EXISTS images (id INTEGER PRIMARY KEY AUTOINCREMENT,
        path TEXT, origin TEXT, type TEXT NOT NULL, format TEXT, updated TEXT)""",
        "CREATE INDEX IF NOT EXISTS images_type_origin ON images (type, origin)") {
        /** The names stored in `images.type`; the same as [com.dratetro.base.data.Image.Type]'s. */
        enum class Type {
            UNKNOWN, GUIDE_SQUARE, GUIDE_LANDSCAPE, GUIDE_PORTRAIT, GUIDE_BUNDLE, PANORAMA, PANORAMA_THUMB, TAG,
            CATEGORY, ROOM, CAMPAIGN, CAMPAIGN_PANORAMA, QUICK_SEARCH, ASSET, ACCOUNT, PINTAG, MULTI_ROUTE;

            companion object {
                /** Null for null or a name that is no type. */
                fun get(type: String?): Type? = entries.firstOrNull { it.name.equals(type, ignoreCase = true) }
            }
        }

        /** The names stored in `images.format`; the same as [com.dratetro.base.data.Image.Format]'s. */
        enum class Format { SVG, PNG, JPG, GIF, EMPTY, ERROR, UNKNOWN }
    }

    object Guide {
        object List : Creatable("building_list", """CREATE TABLE IF NOT EXISTS building_list (_id INTEGER PRIMARY KEY,
            name TEXT, roottag TEXT, address_id INTEGER, updated TEXT)""")

        object Metadata : Creatable(GuideMetadata.tableName, GuideMetadata.createTable)

        object Map : Creatable("guide_map", """CREATE TABLE IF NOT EXISTS guide_map (guide_id INTEGER NOT NULL,
            floor INTEGER NOT NULL, floor_name TEXT, path TEXT, PRIMARY KEY (guide_id, floor))""")

        object Image : Creatable("guide_image", """CREATE TABLE IF NOT EXISTS guide_image (guide_id INTEGER NOT NULL,
            image_id INTEGER NOT NULL, updated TEXT, UNIQUE (guide_id, image_id))""")

        object Feature : Tables(GuideFeature.TABLE_NAME) {
            /** Options of a Guide, by their `option_name`. */
            enum class Standard(val key: String) {
                PRIMARY_COLOR("primary_color"),
                SECONDARY_COLOR("secondary_color"),
                ACCENT_COLOR("accent_color"),
                FORCE_COLOR("force_color"),
                MAP_IMAGE_TYPE("map_image_type"),
                ROUND_ROOM_IMAGES("round_room_images"),
                ROUTE_STICKINESS("route_stickiness"),
                GUIDE_REFRESH_INTERVAL(GuideFeature.RefreshInterval.OPTION_NAME),
                GNSS_ENABLED_FLOORS("gnss_enabled_floors")
            }
        }

        object Beacon : Tables("building_has_ap") {
            /** Beacons seen by the app, with the Guide they belong to (NULL when none is known). */
            object Cache : Creatable("cache_guide_beacons", """CREATE TABLE IF NOT EXISTS cache_guide_beacons (
                guide_id INTEGER, uuid TEXT NOT NULL, major INTEGER NOT NULL, minor INTEGER NOT NULL, detection_time TEXT,
                detection_latitude REAL, detection_longitude REAL, UNIQUE (uuid, major, minor))""")
        }

        object Categories : Tables("building_has_category")
        object Keywords : Tables("building_has_keyword")
        object Module : Creatable(GuideModule.Companion.DAO.tableName, GuideModule.Companion.DAO.createTable)
        object Parent : Tables("building_has_parentbuilding")
        object Region : Tables("building_has_region")
        object Room : Tables("building_has_room")
        object Tags : Tables("building_has_tag")

        object QuickSearch : Tables("building_has_quicksearch") {
            object Image : Creatable("quicksearch_image", """CREATE TABLE IF NOT EXISTS quicksearch_image (
                quicksearch_id INTEGER NOT NULL, image_id INTEGER NOT NULL, updated TEXT, UNIQUE (quicksearch_id, image_id))""")
        }
    }

    object Tag : Tables(com.dratetro.base.persistence.Tag.tableName) {
        object Attributes : Tables("tag_has_attributes") {
            /** Attribute names; the text is the `attribute_name` and may serve as a column alias. */
            enum class Name(private val attribute: String) {
                IMAGE_CATEGORY("imageCategory"),
                SHOW_WHILE_NAVIGATING("showWhileNavigating");

                override fun toString() = attribute
            }
        }

        /** A Tag with its node's position and the attributes the app reads. */
        object Details : Creatable("tagdetails", """CREATE VIEW IF NOT EXISTS tagdetails AS SELECT t.id AS id, t.id AS _id,
            t.node_id, t.parent_id, t.building_id, t.group_id, n.lat AS lat, n.lon AS lon,
            ${attribute("floor")}, ${attribute("displayname")}, ${attribute("description")},
            ${attribute("clusterPriority")}, ${attribute("showPoiTitle")}, ${attribute("mapImageType")},
            ${attribute("iconSize")}, ${attribute("hideFromSearch")}
            FROM tag AS t LEFT OUTER JOIN nodes AS n ON (n.node_id = t.node_id AND n.building_id = t.building_id)""")

        object Image : Creatable("tag_image", """CREATE TABLE IF NOT EXISTS tag_image (guide_id INTEGER,
            tag_id TEXT NOT NULL, image_id INTEGER NOT NULL, updated TEXT, UNIQUE (tag_id, image_id))""")

        object Keywords : Tables("tag_has_keyword")
        object QuickDestination : Tables("tag_has_quicksearch")

        /** Tags the user stored (DataHub.storeTag). */
        object Stored : Creatable("cache_stored_tags", """CREATE TABLE IF NOT EXISTS cache_stored_tags (
            tag_id TEXT PRIMARY KEY, modified INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP)""")
    }

    object Keyword : Tables("keywords")
    object Node : Tables("nodes")

    /** Search index of the named Tags of the Guides (SearchProvider fills it). */
    object Search : Creatable("tag_searching", """CREATE TABLE IF NOT EXISTS tag_searching (tag_id TEXT PRIMARY KEY,
        displayname TEXT, description TEXT, keyword TEXT, lat REAL, lon REAL, floor INTEGER)""")

    object Category : Tables("categories") {
        /** The Tags of a category: those with the keyword that is the category's handle. */
        object Details : Creatable("category_details", """CREATE VIEW IF NOT EXISTS category_details AS
            SELECT c.category_id, c.category_handle, c.category_name, thk.tag_id FROM categories AS c
            JOIN keywords AS k ON (k.keyword = c.category_handle) JOIN tag_has_keyword AS thk ON (thk.keyword_id = k.id)""")

        object Image : Creatable("category_image", """CREATE TABLE IF NOT EXISTS category_image (guide_id INTEGER NOT NULL,
            category_key TEXT NOT NULL, image_id INTEGER NOT NULL, updated TEXT, UNIQUE (guide_id, category_key, image_id))""")
    }

    object Room : Tables("room") {
        object Content : Tables("room_has_content")
        object Corner : Tables("room_has_corners")
        object Setting : Tables("room_has_settings")
        object Tag : Tables("tag_has_room")

        object Image : Creatable("room_image", """CREATE TABLE IF NOT EXISTS room_image (guide_id INTEGER,
            room_id INTEGER NOT NULL, image_id INTEGER NOT NULL, updated TEXT, UNIQUE (room_id, image_id))""")
    }

    object Region : Tables("region") {
        /** The regions each Tag lies in (RegionProvider computes it). */
        object Tag : Creatable("tag_in_region", """CREATE TABLE IF NOT EXISTS tag_in_region (tag_id TEXT NOT NULL,
            region_id INTEGER NOT NULL, PRIMARY KEY (tag_id, region_id))""")

        object Vertices : Tables("region_has_vertices")
    }

    object Route : Tables("routes") {
        object Edge : Tables("edges") {
            object Connection : Tables("edge_connections")
            object Flavor : Tables("edge_has_flavor")
        }

        object Flavours : Tables("routing_flavors")
    }

    object MultiRoute : Tables("multi_destination_route") {
        object Image : Creatable("multi_route_image", """CREATE TABLE IF NOT EXISTS multi_route_image (guide_id INTEGER,
            route_id INTEGER NOT NULL, image_id INTEGER NOT NULL, updated TEXT, UNIQUE (guide_id, route_id, image_id))""")
    }

    object MultiRouteDestinations : Tables("multi_destination_route_item")

    object POI {
        object Image : Creatable("poi_image", """CREATE TABLE IF NOT EXISTS poi_image (guide_id INTEGER,
            tag_id TEXT NOT NULL, image_id INTEGER NOT NULL, updated TEXT, UNIQUE (tag_id, image_id))""")
    }

    object Account {
        object Image : Creatable("account_image", """CREATE TABLE IF NOT EXISTS account_image (account_id INTEGER NOT NULL,
            image_id INTEGER NOT NULL, updated TEXT, UNIQUE (account_id, image_id))""")
    }

    object Asset {
        object Image : Creatable("asset_image", """CREATE TABLE IF NOT EXISTS asset_image (asset_alias TEXT NOT NULL,
            image_id INTEGER NOT NULL, updated TEXT, UNIQUE (asset_alias, image_id))""")
    }

    /** Wi-Fi access points located by the positioning (cps CacheDBAdapter). */
    object Hotspot : Creatable("hotspots", """CREATE TABLE IF NOT EXISTS hotspots (id INTEGER PRIMARY KEY, bssid TEXT,
        lat TEXT, lon TEXT, confidence REAL, device TEXT)""")

    /** Campaigns of the Guides as loaded from the backend; every part is keyed by the campaign ID. */
    object Campaign : Creatable("campaign", """CREATE TABLE IF NOT EXISTS campaign (id INTEGER PRIMARY KEY,
        guide_id INTEGER NOT NULL, created TEXT, updated TEXT)""") {
        object Type : Creatable("campaign_type", """CREATE TABLE IF NOT EXISTS campaign_type (campaign_id INTEGER NOT NULL,
            type TEXT NOT NULL, UNIQUE (campaign_id, type))""")

        object Category : Creatable("campaign_category", """CREATE TABLE IF NOT EXISTS campaign_category (
            campaign_id INTEGER NOT NULL, handle TEXT, name TEXT, is_primary INTEGER, UNIQUE (campaign_id, handle))""")

        /** One event per campaign; it has no `id` column, so a join with the campaign reads the campaign's. */
        object Event : Creatable("campaign_event", """CREATE TABLE IF NOT EXISTS campaign_event (campaign_id INTEGER PRIMARY KEY,
            name TEXT NOT NULL, type TEXT, tag TEXT, uri TEXT, data TEXT, fallback TEXT, teaser TEXT, author TEXT)""") {
            enum class Type { NONE, AUDIO, URI, ROOM, UNKNOWN }
        }

        object Constraint : Creatable("campaign_constraint", """CREATE TABLE IF NOT EXISTS campaign_constraint (
            id INTEGER PRIMARY KEY, campaign_id INTEGER NOT NULL UNIQUE, cool_down_enter INTEGER, cool_down_exit INTEGER,
            temperature_minimum REAL, temperature_maximum REAL, accessibility_only INTEGER, start TEXT, end TEXT)""") {
            object Weather : Creatable("campaign_constraint_weather", """CREATE TABLE IF NOT EXISTS campaign_constraint_weather (
                constraint_id INTEGER NOT NULL, weather_type TEXT NOT NULL, UNIQUE (constraint_id, weather_type))""") {
                /** Read by Gson under the backend's names, as [com.dratetro.base.data.Campaign.Weather.Condition] is. */
                enum class Type {
                    @SerializedName("sunny") SUNNY, @SerializedName("clear sky") CLEAR,
                    @SerializedName("scattered clouds") SCATTERED_CLOUDS, @SerializedName("few clouds") FEW_CLOUDS,
                    @SerializedName("overcast clouds") OVERCAST_CLOUDS, @SerializedName("cloudy") CLOUDY,
                    @SerializedName("light intensity shower rain") LIGHT_RAIN, @SerializedName("rainy") RAINY,
                    @SerializedName("snowy") SNOWY
                }
            }
        }

        object Image : Creatable("campaign_image", """CREATE TABLE IF NOT EXISTS campaign_image (guide_id INTEGER,
            campaign_id INTEGER NOT NULL, image_id INTEGER NOT NULL, image_type TEXT NOT NULL, updated TEXT,
            UNIQUE (campaign_id, image_type))""")

        object Realm {
            enum class Type { AREA, BEACON, TIME }

            /** One row per vertex of the area, in `ordinal` order. */
            object Area : Creatable("campaign_realm_area", """CREATE TABLE IF NOT EXISTS campaign_realm_area (
                id INTEGER NOT NULL, campaign_id INTEGER NOT NULL, ordinal INTEGER NOT NULL, floor INTEGER,
                latitude REAL NOT NULL, longitude REAL NOT NULL, PRIMARY KEY (id, ordinal))""")

            object Proximity : Creatable("campaign_realm_proximity", """CREATE TABLE IF NOT EXISTS campaign_realm_proximity (
                id INTEGER PRIMARY KEY, campaign_id INTEGER NOT NULL, uuid TEXT NOT NULL, major INTEGER, minor INTEGER,
                range REAL, floor INTEGER)""")

            /** `subscribed` is the user's choice, 0 until the user subscribes. */
            object Time : Creatable("campaign_realm_time", """CREATE TABLE IF NOT EXISTS campaign_realm_time (
                id INTEGER PRIMARY KEY, campaign_id INTEGER NOT NULL, radius INTEGER, frequency TEXT NOT NULL,
                event_time TEXT NOT NULL, trigger_time TEXT, subscribed INTEGER NOT NULL DEFAULT 0)""") {
                enum class Frequency { NEVER, HOUR, DAY, WEEK, MONTH }
            }
        }
    }

    /** Statistics kept until they are uploaded (`upload_time` stays NULL until then). */
    object Statistics {
        object Location : Creatable("statistics_location", """CREATE TABLE IF NOT EXISTS statistics_location (
            id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT NOT NULL, guide_id INTEGER, floor INTEGER, latitude REAL,
            longitude REAL, bearing REAL, accuracy REAL, has_bluetooth INTEGER, upload_time TEXT)""")

        object AppUsage : Creatable("statistics_app_usage", """CREATE TABLE IF NOT EXISTS statistics_app_usage (
            id INTEGER PRIMARY KEY AUTOINCREMENT, interaction_time TEXT NOT NULL, parameter TEXT, upload_time TEXT)""")

        object Sharing : Creatable("statistics_sharing", """CREATE TABLE IF NOT EXISTS statistics_sharing (
            id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TEXT NOT NULL, latitude REAL, longitude REAL, floor INTEGER)""")
    }

    /** SQL expressions read back under [resultAlias]. */
    object Methods {
        class Count(private val column: String) {
            val resultAlias = "count"

            override fun toString() = "COUNT($column) AS $resultAlias"
        }

        /** Metres between two positions, by the database's `distance(lat1, lon1, lat2, lon2)` function. */
        class Distance(
            private val latitudeColumn: String,
            private val longitudeColumn: String,
            private val latitudeValue: String,
            private val longitudeValue: String
        ) {
            val resultAlias = "distance"

            fun toString(withAlias: Boolean) =
                "distance($latitudeColumn, $longitudeColumn, $latitudeValue, $longitudeValue)" +
                    if (withAlias) " AS $resultAlias" else ""

            override fun toString() = toString(true)
        }
    }

    private companion object {
        /** The value of a Tag's attribute, as a column of the same name. */
        fun attribute(name: String) =
            "(SELECT attribute_value FROM tag_has_attributes WHERE tag_id = t.id AND attribute_name = '$name') AS $name"
    }
}
