/*
 * Holds the table, view and column names and the SQL statements for a SQLite store, along with a
 * map from integer keys to schema statements. Most constants are bare names. The SQL strings are
 * built by joining those names, so renaming a column constant changes every statement that
 * concatenates it. The static block fills DB_UPGRADES once, when the class is initialized, using
 * the fully built strings above it. The whole class carries the Deprecated annotation.
 */
package com.dratetro.app.android.dratetro.core.persistence.database;

import java.util.TreeMap;

/**
 * Class Containing Constants used for the database
 *
 */
@Deprecated
public class DatabaseConstants {

  /**
   * Each of these three prefixes ends in a space, so a table or view name can be appended straight
   * after it, as SQL_TABLE_BUILDING_HAS_MODULES and the cache table statements do.
   */
  public static final String SQL_SUB_CREATE_VIRTUAL_TABLE_IF_NOT_EXISTS = "CREATE VIRTUAL TABLE IF NOT EXISTS ";
  public static final String SQL_SUB_CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";
  public static final String SQL_SUB_CREATE_VIEW_IF_NOT_EXISTS = "CREATE VIEW IF NOT EXISTS ";
  public static final String SQL_SUB_PRAGMA_AUTO_VACUUM_FULL = "PRAGMA auto_vacuum = FULL;";
  /**
   * In SQLite a column declared exactly as INTEGER PRIMARY KEY becomes an alias for the rowid, so
   * an insert that leaves it out gets a fresh id automatically.
   */
  public static final String SQL_SUB_INTEGER_PRIMARY_KEY = "INTEGER PRIMARY KEY";
  public static final String TEXT_NOT_NULL = "TEXT NOT NULL";
  /**
   * The value is used as a whole column definition for date columns, as in the access_time column
   * of the cache metadata table. SQLite fills CURRENT_TIMESTAMP as UTC date-and-time text in
   * YYYY-MM-DD HH:MM:SS form when an insert leaves the column out.
   */
  public static final String SQL_SUB_COLUMNCONSTRAINT_DATECOLUMN = "INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP";

  /**
   * Table address.
   * Primary Key: C_ADDRESS_ID
   */
  public static final String TABLE_ADDRESS = "address";

  /**
   * Primary Key for table address.
   */
  public static final String C_ADDRESS_ID = "id";

  /**
   * These address column names are reused by METADATA_SQL_CREATE_BUILDING_LIST_TABLE, so renaming
   * one also renames the matching column of building_list.
   */
  public static final String C_ADDRESS_ADMIN_AREA = "administrativearea";

  public static final String C_ADDRESS_CITY = "city";

  public static final String C_ADDRESS_THOROUGHFARE = "thoroughfare";

  public static final String C_ADDRESS_THOROUGHFARE_NO = "thoroughfare_no";

  public static final String C_ADDRESS_POSTALCODE = "postalcode";


  /**
   * The names lat and lon recur in several tables (address, building_list, nodes, building_has_ap,
   * the stored pins). Any query that joins two of these must qualify them with the table name, as
   * SQL_VIEW_TAGDETAILS does with nodes.lat and nodes.lon.
   */
  public static final String C_ADDRESS_LATITUDE = "lat";

  public static final String C_ADDRESS_LONGITUDE = "lon";

  /**
   * Table building.
   * Primary Key: C_ID
   */
  public static final String TABLE_BUILDING = "building";

  /**
   * Primary Key for table building
   */
  public static final String C_BUILDING_ID = "id";

  public static final String C_BUILDING_NAME = "name";

  public static final String C_BUILDING_ADDRESS_ID = "address_id";

  /**
   * Both constants hold the same column name. C_BID is aliased by the building id constants of
   * modules, features, category, parent, ap, edge flavors, routes, edges, tagdetails and
   * multi-destination routes. It is also spliced into DB_UPGRADES entries 18 and 19, so changing
   * it renames the column in all of those places at once.
   */
  public static final String C_BID = "building_id";
  public static final String C_BUILDINGID = "building_id";

  /**
   * Table room.
   */
  public static final String TABLE_ROOM = "room";
  public static final String C_ROOM_ID = "room_id";

  /**
   * Columns of table room
   */
  /*FOREIGN KEY*/public static final String C_ROOM_BUILDING_ID = "building_id";
  public static final String C_ROOM_NAME = "room_name";
  public static final String C_ROOM_HANDLE = "room_handle";
  public static final String C_ROOM_URI = "room_uri";


  /**
   * ROOM CORNER REFERENCES
   */
  public static final String TABLE_ROOM_HAS_CORNERS = "room_has_corners";

  /**
   * Settings of a room
   */
  public static final String TABLE_ROOM_HAS_SETTINGS = "room_has_settings";

  public static final String C_ROOMSETTINGS_COLOR = "color";

  public static final String C_ROOMSETTINGS_BACKGROUND_COLOR = "bgColor";

  public static final String C_ROOMSETTINGS_TEXTCOLOR = "textColor";

  public static final String C_ROOMSETTINGS_ORDER = "ord";

  /**
   * Content of a room
   */
  public static final String TABLE_ROOM_HAS_CONTENT = "room_has_content";


  public static final String C_ROOMCONTENT_CONTENT = "content";

  public static final String C_ROOMCONTENT_TYPE = "type";


  /**
   * Table building_has_modules.
   */
  public static final String TABLE_BUILDING_HAS_MODULES = "building_has_modules";
  public static final String C_BUILDING_HAS_MODULES_NAME = "name";
  /**
   * This alias makes the modules table use the shared building_id column name taken from C_BID.
   */
  public static final String C_BUILDING_HAS_MODULES_BUILDING_ID = C_BID;
  public static final String C_BUILDING_HAS_MODULES_PARAMS = "params";
  public static final String C_BUILDING_HAS_MODULES_ICON = "menu_icon";
  public static final String C_BUILDING_HAS_MODULES_SORTKEY = "sortkey";
  /**
   * The statement declares no primary key and no unique constraint. Two inserts with the same
   * building_id and name therefore both stay in the table.
   */
  public static final String SQL_TABLE_BUILDING_HAS_MODULES = SQL_SUB_CREATE_TABLE_IF_NOT_EXISTS+ TABLE_BUILDING_HAS_MODULES
          +" ("+C_BUILDING_HAS_MODULES_BUILDING_ID+" INTEGER, "
          +C_BUILDING_HAS_MODULES_NAME+" TEXT, "
          +C_BUILDING_HAS_MODULES_PARAMS+" TEXT, "
          +C_BUILDING_HAS_MODULES_ICON+" TEXT, "
          +C_BUILDING_HAS_MODULES_SORTKEY+" Integer "
      + ")";

  /**
   * Table building_has_map.
   */
  public static final String TABLE_BUILDING_HAS_MAP = "building_has_map";
  public static final String C_BUILDING_MAP_FLOOR = "floor";
  public static final String C_BUILDING_MAP_BUILDING_ID = "building_id";
  public static final String C_BUILDING_HAS_MAP_FLOOR_NAME = "floor_name";
  /**
   * The value is used as the attribute_name that SQL_VIEW_TAGDETAILS filters on, and also as the
   * alias of the floor column it produces.
   */
  public static final String V_ATTRIBUTE_VALUE_FLOOR = "floor";

  /**
   * Table building_has_features.
   */
  public static final String TABLE_BUILDING_HAS_FEATURES = "building_has_features";
  public static final String C_BUILDING_HAS_FEATURES_BUILDINGID = C_BID;
  public static final String C_BUILDING_HAS_FEATURES_OPTION_NAME = "option_name";
  public static final String C_BUILDING_HAS_FEATURES_OPTION_VALUE = "option_value";


  /**
   * Table categories.
   */
  public static final String TABLE_CATEGORIES = "categories";
  public static final String VIEW_CATEGORIES = "v_categories";

  /**
   * Category columns.
   */
  public static final String C_CATEGORY_ID = "category_id";
  public static final String C_CATEGORY_KEY = "category_handle";
  public static final String C_CATEGORY_NAME = "category_name";

  /**
   * Columns of a category item
   */
  public static final String C_CATEGORYITEM_NAME = "displayname";
  public static final String C_CATEGORYITEM_KEYWORD = "keyword";
  public static final String C_CATEGORYITEM_LATITUDE = "lat";
  public static final String C_CATEGORYITEM_LONGITUDE = "lon";
  public static final String C_CATEGORYITEM_FLOOR = "floor";

  /**
   * Table keywords.
   */
  public static final String TABLE_KEYWORD = "keywords";

  /**
   * The id column name shared through aliases by region, tag, routing flavors and edge flavors.
   * The tag view reads tag.id through this constant and exposes it as _id.
   */
  public static final String C_ID = "id";

  public static final String C_KEYWORD_ID = "id";
  public static final String C_KEYWORD_KEYWORD = "keyword";

  /**
   * keywords for tags
   */
  public static final String TABLE_TAG_HAS_KEYWORD = "tag_has_keyword";

  /*FOREIGN KEY*/public static final String C_TAG_HAS_KEYWORD_TAG_ID = "tag_id";
  /*FOREIGN KEY*/public static final String C_TAG_HAS_KEYWORD_ID = "keyword_id";

  /**
   * Table building_has_category.
   */
  public static final String TABLE_BUILDING_HAS_CATEGORY = "building_has_category";

  /*FOREIGN KEY */public static final String C_BUILDING_CATEGORY_ID = C_CATEGORY_ID;
  /**
   * C_BUILDING_HAS_CATEGORY_ID repeats the literal category_id instead of aliasing C_CATEGORY_ID,
   * so keep the two in step by hand.
   */
  public static final String C_BUILDING_HAS_CATEGORY_BID = C_BID;
  public static final String C_BUILDING_HAS_CATEGORY_ID = "category_id";
  public static final String C_BUILDING_HAS_CATEGORY_VISIBLE = "visible";




  /**
   * Table building_has_parentbuilding.
   */
  public static final String TABLE_BUILDING_HAS_PARENT = "building_has_parentbuilding";
  public static final String C_HAS_PARENT_BID = C_BID;
  /**
   * Together with C_HAS_PARENT_BID this names a building row and the building that contains it.
   */
  public static final String C_HAS_PARENT_PARENT_BID = "parentbuilding_id";

  public static final String C_HAS_PARENT_DISPLAYNAME = "displayname";


  /**
   * Building Tag table
   */
  public static final String TABLE_BUILDING_HAS_TAG = "building_has_tag";
  /**
   * Table building_list.
   */
  public static final String TABLE_BUILDING_LIST = "building_list";
  /**
   * The building_list key column is _id, unlike the building table, whose key is id.
   */
  public static final String C_BUILDING_LIST_BID = "_id";
  public static final String C_BUILDING_LIST_NAME = "name";
  public static final String C_BUILDING_LIST_LATITUDE = "lat";
  public static final String C_BUILDING_LIST_LONGITUDE = "lon";
  public static final String C_BUILDING_LIST_ROOTTAG = "roottag";
  public static final String C_BUILDING_LIST_UPDATED = "updated";
  public static final String C_BUILDING_LIST_ADDRESS_ID = C_BUILDING_ADDRESS_ID;

  /**
   * The create statement gives building_list an _id key, not-null name, coordinates and roottag
   * columns, and an updated column that defaults to 0. It repeats the address table's column names
   * as not-null text columns and declares address_id as a foreign key to address(id). SQLite
   * checks that key only when foreign key enforcement is turned on for the connection.
   */
  public static final int BUILDING_LIST_TTL = 86400000;/* 24 h * 60 min * 60 sec * 1000 msec = 1 day */  public static final String METADATA_SQL_CREATE_BUILDING_LIST_TABLE =
      SQL_SUB_CREATE_TABLE_IF_NOT_EXISTS + TABLE_BUILDING_LIST + " ("
          + C_BUILDING_LIST_BID + " " + SQL_SUB_INTEGER_PRIMARY_KEY + ", "
          + C_BUILDING_LIST_NAME + " " + TEXT_NOT_NULL + ", "
          + C_BUILDING_LIST_LATITUDE + " DOUBLE NOT NULL, "
          + C_BUILDING_LIST_LONGITUDE + " DOUBLE NOT NULL, "
          + C_BUILDING_LIST_ROOTTAG + " " + TEXT_NOT_NULL + ", "
          + C_BUILDING_LIST_UPDATED + " INTEGER NOT NULL DEFAULT 0, "
          + C_BUILDING_LIST_ADDRESS_ID + " INTEGER, "
          + C_ADDRESS_ADMIN_AREA + " TEXT NOT NULL, "
          + C_ADDRESS_CITY + " TEXT NOT NULL, "
          + C_ADDRESS_POSTALCODE + " TEXT NOT NULL, "
          + C_ADDRESS_THOROUGHFARE + " TEXT NOT NULL, "
          + C_ADDRESS_THOROUGHFARE_NO + " TEXT NOT NULL, "
          + "FOREIGN KEY (" + C_BUILDING_LIST_ADDRESS_ID + ") REFERENCES address(" + C_ADDRESS_ID + ")"
          + ");";

  /**
   * Table region.
   * Primary Key: C_REGION_ID
   */
  public static final String TABLE_REGION = "region";

  /**
   * Primary Key for table region
   */
  public static final String C_REGION_ID = C_ID;
  public static final String TABLE_TAG = "tag";

  /**
   * Primary Key for table tag
   */
  public static final String C_TAG_ID = C_ID;
  public static final String C_TAG_PARENT_ID = "parent_id";

  /*FOREIGN KEY*/public static final String C_TAG_BUILDING_ID = "building_id";
  /*FOREIGN KEY*/public static final String C_TAG_NODE_ID = "node_id";

  /**
   * The guide beacon table in DB_UPGRADES entry 19 uses this name for a text column with a foreign
   * key to tag(id).
   */
  public static final String C_TAGID = "tag_id";
  public static final String C__ID = "_id";


  /**
   * Table nodes.
   */
  public static final String TABLE_NODES = "nodes";
  /**
   * A node is identified by node_id together with building_id. The tag view matches a tag to a
   * node only when both values agree.
   */
  public static final String C_NODES_NODE_ID = "node_id";
  public static final String C_NODES_BUILDING_ID = "building_id";
  public static final String C_NODES_LAT = "lat";
  public static final String C_NODES_LON = "lon";


  public static final String TABLE_EDGES = "edges";
  public static final String TABLE_EDGE_CONNECTIONS = "edge_connections";
  public static final String C_EDGE_CONNECTIONS_BUILDING_ID = "building_id";

  /**
   * Table building_has_ap.
   */
  public static final String TABLE_BUILDING_HAS_AP = "building_has_ap";
  public static final String C_BUILDING_HAS_AP_FCC = "fcc";
  public static final String C_BUILDING_HAS_AP_BUILDING_ID = C_BID;
  public static final String C_BUILDING_HAS_AP_FLOOR = "floor";

  public static final String C_BUILDING_HAS_AP_TYPE = "type";
  public static final String C_BUILDING_HAS_AP_GEOFENCE_DISTANCE = "geofence_distance";
  public static final String C_BUILDING_HAS_AP_BSSID = "bssid";
  public static final String C_BUILDING_HAS_AP_DEVICETYPE = "devicetype";
  public static final String C_BUILDING_HAS_AP_CONTENTURI = "content_uri";
  public static final String C_BUILDING_HAS_AP_MINOR = "minor";
  public static final String C_BUILDING_HAS_AP_MAJOR = "major";
  public static final String C_BUILDING_HAS_AP_CONFIDENCE = "confidence";
  public static final String C_BUILDING_HAS_AP_HEIGHT = "height";

  public static final String C_BUILDING_HAS_AP_LAT = "lat";
  public static final String C_BUILDING_HAS_AP_LON = "lon";


  /**
   * Table tag_has_room.
   */
  public static final String TABLE_TAG_HAS_ROOM = "tag_has_room";

  /**
   * Table for BLE stuff
   */
  public static final String TABLE_BUILDING_HAS_REGION = "building_has_region";
  public static final String C_TABLE_BUILDING_HAS_REGION_BUILDING_ID = "building_id";
  public static final String TABLE_REGION_HAS_VERTICES = "region_has_vertices";
  public static final String TABLE_TAG_IN_REGION = "tag_in_region";

  /**
   * Table containing the Routing Flavors. A routing flavor is something like a fast way vs. shortest way.
   */
  public static final String TABLE_ROUTING_FLAVORS = "routing_flavors";

  public static final String C_ROUTING_FLAVORS_ID = C_ID;
  public static final String C_ROUTING_FLAVORS_NAME = "name";

  public static final String C_ROUTING_FLAVORS_COMMENT = "comment";

  /**
   * Table containing the values of Edges for a specified Flavor. These Flavors include the cost of walking
   * at the edge.
   */
  public static final String TABLE_EDGE_HAS_FLAVOR = "edge_has_flavor";
  /**
   * This column and C_EDGE_HAS_FLAVOR_BUILDING_ID reuse the shared names from C_ID and C_BID.
   */
  public static final String C_EDGE_HAS_FLAVOR_ID = C_ID;
  public static final String C_EDGE_HAS_FLAVOR_EDGE_ID = "edge_id";
  public static final String C_EDGE_HAS_FLAVOR_FLAVOR_ID = "flavor_id";
  public static final String C_EDGE_HAS_FLAVOR_LENGTH = "length";
  public static final String C_EDGE_HAS_FLAVOR_BUILDING_ID = C_BID;


  public static final String C_STATE = "state";

  /**
   * Table routes.
   */
  public static final String TABLE_ROUTES = "routes";
  public static final String C_ROUTES_BUILDING_ID = C_BID;

  public static final String C_NODE_ID = "node_id";
  public static final String C_LATITUDE = "lat";
  public static final String C_LONGITUDE = "lon";
  /**
   * The tagdetails view selects floor without a table prefix. The value comes from the alias of
   * its third attribute subquery, not from a floor column of tag.
   */
  public static final String C_FLOOR = "floor";
  public static final String C_EDGES_BUILDING_ID = C_BID;
  public static final String C_TAGDETAILS_DESCRIPTION = "description";
  public static final String C_TAGDETAILS_TAGID = "_id";
  public static final String C_TAGDETAILS_LAT = "lat";
  public static final String C_TAGDETAILS_LON = "lon";
  public static final String C_TAGDETAILS_FLOOR = "floor";
  public static final String C_TAGDETAILS_NAME = "displayname";
  public static final String C_TAGDETAILS_ICON = "image";
  public static final String C_TAGDETAILS_PARENT_ID = "parent_id";
  public static final String C_TAGDETAILS_BUILDINGNAME = "building_name";
  public static final String C_TAGDETAILS_BUILDINGID = C_BID;
  public static final String TABLE_MULTI_DESTINATION_ROUTE = "multi_destination_route";
  public static final String C_MULTI_DESTINATION_ROUTE_NAME = "name";
  public static final String C_MULTI_DESTINATION_ROUTE_BID = C_BID;
  public static final String C_MULTI_DESTINATION_ROUTE_DESCRIPTION = "description";
  /**
   * Table tag_has_attributes.
   */
  public static final String TABLE_TAG_ATTRIBUTES = "tag_has_attributes";
  public static final String C_ATTRIBUTES_TAG_ID = "tag_id";
  public static final String C_ATTRIBUTE_NAME = "attribute_name";
  public static final String C_ATTRIBUTE_VALUE = "attribute_value";


  /**
   * Table tag_has_quicksearch.
   */
  public static final String TABLE_TAG_HAS_QUICKSEARCH = "tag_has_quicksearch";

  public static final String C_QUICKSEARCH_TAG_ID = "tag_id";
  public static final String C_QUICKSEARCH_DESTINATION = "destination";


  /**
   * These strings do two jobs in SQL_VIEW_TAGDETAILS: each is the attribute_name pattern in a LIKE
   * filter and the alias of the resulting column. Changing one renames both the attribute that is
   * searched for and the view column.
   */
  public static final String V_ATTRIBUTE_VALUE_DISPLAYNAME = "displayname";
  public static final String V_ATTRIBUTE_VALUE_DESCRIPTION = "description";

  /**
   * The view below builds one row per tag from an inner join with building on building_id and an
   * inner join with nodes on both node_id and building_id. A tag with no matching building or node
   * is therefore left out. Four left outer joins then add the displayname, description, floor and
   * hideFromSearch attribute values, each of which is NULL when the tag has no such attribute. For
   * example, tag 5 that has only displayname 'Lobby' yields one row with description, floor and
   * hideFromSearch all NULL. A tag with two displayname attributes yields two rows, because
   * DISTINCT only merges identical rows. SQLite's LIKE here has no wildcards and matches attribute
   * names without regard to ASCII case.
   */
  public static final String TABLE_TAGDETAILS = "tagdetails";
  /**
   * View tagdetails: a tag joined with its building, node and attributes.
   */
  public static final String SQL_VIEW_TAGDETAILS = SQL_SUB_CREATE_VIEW_IF_NOT_EXISTS + TABLE_TAGDETAILS
      + " AS SELECT DISTINCT " + TABLE_TAG + "." + C_ID + " AS " + C_TAGDETAILS_TAGID
      +", "+TABLE_TAG+"."+C_NODE_ID +" AS "+C_NODE_ID
      +", "+TABLE_TAG+"."+C_TAG_PARENT_ID
      + ", " + C_FLOOR
      + ", " + TABLE_BUILDING + "." + C_BUILDING_NAME + " AS " + C_TAGDETAILS_BUILDINGNAME
      + ", " + TABLE_TAG + "." + C_TAG_BUILDING_ID
      + ", " + V_ATTRIBUTE_VALUE_DISPLAYNAME
      + ", " + V_ATTRIBUTE_VALUE_DESCRIPTION
      + ", " + TABLE_NODES + "." + C_NODES_LAT + " AS " + C_TAGDETAILS_LAT
      + ", " + TABLE_NODES + "." + C_NODES_LON + " AS " + C_TAGDETAILS_LON + ", hideFromSearch "
      + "FROM " + TABLE_TAG + " "
      + "JOIN " + TABLE_BUILDING + " ON (" + TABLE_TAG + "." + C_TAG_BUILDING_ID + " = " + TABLE_BUILDING + "." + C_BUILDING_ID + ") "
      + "JOIN " + TABLE_NODES + " ON (" + TABLE_TAG + "." + C_NODE_ID + " = " + TABLE_NODES + "." + C_NODES_NODE_ID + " AND " + TABLE_TAG + "." + C_TAG_BUILDING_ID + " = " + TABLE_NODES + "." + C_NODES_BUILDING_ID + ") "
      + "LEFT OUTER JOIN "
      + "(SELECT " + C_ATTRIBUTES_TAG_ID + " AS attr1_id, " + C_ATTRIBUTE_VALUE + " AS " + V_ATTRIBUTE_VALUE_DISPLAYNAME + " FROM " + TABLE_TAG_ATTRIBUTES + " WHERE " + C_ATTRIBUTE_NAME + " LIKE '" + V_ATTRIBUTE_VALUE_DISPLAYNAME + "') "
      + "ON " + TABLE_TAG + "." + C_ID + " = attr1_id "
      + "LEFT OUTER JOIN "
      + "(SELECT " + C_ATTRIBUTES_TAG_ID + " AS attr2_id, " + C_ATTRIBUTE_VALUE + " AS " + V_ATTRIBUTE_VALUE_DESCRIPTION + " FROM " + TABLE_TAG_ATTRIBUTES + " WHERE " + C_ATTRIBUTE_NAME + " LIKE '" + V_ATTRIBUTE_VALUE_DESCRIPTION + "') "
      + "ON " + TABLE_TAG + "." + C_ID + " = attr2_id "
      + "LEFT OUTER JOIN "
      + "(SELECT " + C_ATTRIBUTES_TAG_ID + " AS attr3_id, " + C_ATTRIBUTE_VALUE + " AS " + V_ATTRIBUTE_VALUE_FLOOR + " FROM " + TABLE_TAG_ATTRIBUTES + " WHERE " + C_ATTRIBUTE_NAME + " LIKE '" + V_ATTRIBUTE_VALUE_FLOOR + "') "
      + "ON " + TABLE_TAG + "." + C_ID + " = attr3_id "
      + "LEFT OUTER JOIN "
      + "(SELECT " + C_ATTRIBUTES_TAG_ID + " AS attr4_id, " + C_ATTRIBUTE_VALUE + " AS hideFromSearch FROM " + TABLE_TAG_ATTRIBUTES + " WHERE " + C_ATTRIBUTE_NAME + " LIKE 'hideFromSearch') "
      + "ON " + TABLE_TAG + "." + C_ID + " = attr4_id;";


  /**
   * Table tag_searching (virtual).
   */
  public static final String TABLE_SEARCH_TAG = "tag_searching";


  public static final String C_PARAMS = "params";

  public static final String C_SELECT_ADDRESS = "address";
  public static final String C_SELECT_DISTANCE = "distance";

  /**
   * Tables needed for data caching
   */
  public static final String TABLE_CACHE_METADATA = "cache_metadata";
  public static final String C_CACHE_METADATA_BUILDING_ID = "building_id";
  public static final String C_CACHE_METADATA_ACCESS_TIME = "access_time";
  /**
   * The table created by METADATA_SQL_CREATE_METADATA_TABLE has only building_id and access_time.
   * DB_UPGRADES entry 5 adds this column and creation_time.
   */
  public static final String C_CACHE_METADATA_UPDATE_TIME = "update_time";
  public static final String C_CACHE_METADATA_CREATION_TIME = "creation_time";

  public static final String TABLE_CACHE_PANORAMA = "cache_panorama";
  public static final String C_CACHE_PANORAMA_ID = "_id";
  public static final String C_CACHE_PANORAMA_BUILDING_ID = "building_id";
  public static final String C_CACHE_PANORAMA_ROOM_ID = "room_id";
  public static final String C_CACHE_PANORAMA_UPDATED = "updated";
  public static final String C_CACHE_PANORAMA_IMAGE_URI = "uri";

  public static final String TABLE_CACHE_TAG_ICON = "cache_tag_icon";
  public static final String C_CACHE_TAG_ID = "_id";
  public static final String C_CACHE_TAG_UPDATED = "updated";
  public static final String C_CACHE_TAG_IMAGE_PATH = "path";
  public static final String C_CACHE_TAG_IMAGE_TYPE = "type";

  public static final String TABLE_CACHE_POI_ICON = "cache_poi_icon";
  public static final String C_CACHE_POI_ID = "_id";
  public static final String C_CACHE_POI_BUILDING_ID = "building_id";
  public static final String C_CACHE_POI_CATEGORY_ID = "category_id";
  public static final String C_CACHE_POI_UPDATED = "updated";
  public static final String C_CACHE_POI_IMAGE_TYPE = "type";
  public static final String C_CACHE_POI_IMAGE_PATH = "image";

  public static final String TABLE_CACHE_GUIDE_BEACONS = "cache_guide_beacons";
  public static final String C_CACHE_GUIDE_BEACONS_MAJOR = "major";
  public static final String C_CACHE_GUIDE_BEACONS_MINOR = "minor";
  public static final String C_CACHE_GUIDE_BEACONS_UUID = "uuid";
  public static final String C_CACHE_GUIDE_BEACONS_IMAGE_URI = "image_uri";

  public static final String TABLE_DOWNLOAD_REQUESTS = "downloadRequest";
  public static final String C_DOWNLOAD_REQ_ID = "_id";
  public static final String C_DOWNLOAD_REQ_URI = "req_uri";
  public static final String C_DOWNLOAD_REQ_JSON = "req_json";
  public static final String C_DOWNLOAD_REQ_ACTION = "action";
  public static final String C_DOWNLOAD_REQ_NOTIFICATION = "notification";
  /**
   * SQL_TABLE_DOWNLOAD_REQUEST does not create this column; DB_UPGRADES entry 4 adds it.
   */
  public static final String C_DOWNLOAD_REQ_DATAURI = "datauri";

  public static final String TABLE_STATISTICS_CACHE = "statistics";
  /**
   * The column names in this statement are written as literals, while the matching constants
   * (C_INACCURACY, C_TIMESTAMP, C_BEARING, C_BLE, C_STATISTICS_UPLOADTIMESTAMP) are declared
   * separately below it. A rename must change both places. The building_id foreign key points at
   * building(id).
   */
  public static final String SQL_TABLE_STATISTICS_CACHE = "CREATE TABLE IF NOT EXISTS" + " " + TABLE_STATISTICS_CACHE + " ("
      + "_id INTEGER PRIMARY KEY, "
      + "building_id INTEGER NOT NULL, "
      + "floor INTEGER NOT NULL, "
      + "lat DOUBLE NOT NULL, "
      + "lon DOUBLE NOT NULL, "
      + "bearing DOUBLE NOT NULL, "
      + "inaccuracy DOUBLE NOT NULL, "
      + "ble BOOLEAN NOT NULL, "
      + "timestamp INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, "
      + "uploadedAt INTEGER, "
      + "FOREIGN KEY (building_id) REFERENCES building(id)"
      + ");";

  /**
   * These names must match the literal column names in SQL_TABLE_STATISTICS_CACHE.
   */
  public static final String C_INACCURACY = "inaccuracy";
  public static final String C_TIMESTAMP = "timestamp";

  public static final String C_BEARING = "bearing";
  public static final String C_BLE = "ble";

  public static final String C_STATISTICS_UPLOADTIMESTAMP = "uploadedAt";

  //BLE Types:
  public static final String C_BEACON_DEVICE_TYPE = "devicetype";

  public static final String STATS_BID = "bid";

  /**
   * The statement hardcodes cache_stored_tags, tag_id and modified instead of using
   * TABLE_STORED_TAGS, C_STORED_TAGID and C_STORED_DATE, so the two must be kept in step by hand.
   * tag_id is a text primary key, so storing the same tag id twice fails with a constraint error.
   */
  public static final String SQL_TABLE_STORED_TAGS = "CREATE TABLE IF NOT EXISTS cache_stored_tags (tag_id TEXT PRIMARY KEY, modified INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP );";
  public static final String TABLE_STORED_TAGS = "cache_stored_tags";
  public static final String C_STORED_TAGID = "tag_id";
  public static final String C_STORED_DATE = "modified";
  public static final String C_STORED_DATE_RESULT = "modified_result";
  public static final String TABLE_PINTAG = "cache_stored_pins";
  /**
   * UNIQUE (pin_id) ON CONFLICT REPLACE makes inserting a pin whose pin_id already exists delete
   * the old row and insert the new one. Saving pin "a" on floor 1 and then "a" on floor 2 leaves
   * one row with floor 2. The C_STOREDPIN_ constants below must match these literal column names.
   */
  public static final String SQL_TABLE_STORED_PINS = "CREATE TABLE IF NOT EXISTS " + TABLE_PINTAG + " (pin_id TEXT PRIMARY KEY,"
      + " date INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP,"
      + " floor INTEGER,"
      + " buildingID INTEGER,"
      + " lat DOUBLE,"
      + " lon DOUBLE,"
      + " UNIQUE (pin_id) ON CONFLICT REPLACE)";

  public static final String C_STOREDPIN_ID = "pin_id";
  public static final String C_STOREDPIN_DATE = "date";
  public static final String C_STOREDPIN_FLOOR = "floor";
  public static final String C_STOREDPIN_BID = "buildingID";
  public static final String C_STOREDPIN_LATITUDE = "lat";
  public static final String C_STOREDPIN_LONGITUDE = "lon";

  /**
   * Table TABLE_PROXIMITY
   * Primary Key id.
   */
  public static final String TABLE_PROXIMITY = "proximity_data";
  public static final String C_PROXIMITY_OBJECT = "proximity_object";
  /**
   * The id column is an INTEGER PRIMARY KEY with ON CONFLICT REPLACE, so writing an object under
   * an existing id overwrites it rather than failing. The table and column names are literals that
   * must match TABLE_PROXIMITY and C_PROXIMITY_OBJECT.
   */
  public static final String SQL_TABLE_PROXIMITY_EVENTS = "CREATE TABLE IF NOT EXISTS proximity_data (id INTEGER PRIMARY KEY, proximity_object TEXT, UNIQUE (id) ON CONFLICT REPLACE)";

  public static final String TABLE_INAPP_STATISTICS_CACHE = "inapp_stats_cache";
  /**
   * With AUTOINCREMENT, SQLite never hands out an _id again after its row is deleted, and
   * timestamp is filled by the database when an insert leaves it out.
   */
  public static final String SQL_TABLE_INAPP_STATISTICS_CACHE = "CREATE TABLE IF NOT EXISTS inapp_stats_cache("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
      + "params TEXT,"
      + "timestamp INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, "
      + "uploadedAt INTEGER)";

  /**
   * UNIQUE (req_uri, req_json) ON CONFLICT REPLACE means queuing a request with the same uri and
   * json again replaces the earlier row. Because _id is AUTOINCREMENT, the replacement receives a
   * new _id. The datauri column is not part of this statement.
   */
  public static final String SQL_TABLE_DOWNLOAD_REQUEST = SQL_SUB_CREATE_TABLE_IF_NOT_EXISTS + TABLE_DOWNLOAD_REQUESTS + " (" +
      "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
      "req_uri TEXT NOT NULL, " +
      "req_json TEXT NOT NULL, " +
      "action TEXT NOT NULL, " +
      "notification BOOLEAN, " +
      "UNIQUE (req_uri, req_json) ON CONFLICT REPLACE" +
      ");"
      ;

  public static final String TABLE_PREFS_NOTIFICATION_GUIDE_AVAILABLE = "preferences_notification_guide_available";
  public static final String C_PREF_NOTIFICATION_LAST_NOTIFIED = "last_notified";
  public static final String C_PREF_NOTIFICATION_LAST_SEEN = "last_seen";

  /**
   * Only building_id, as the key, and access_time, defaulting to CURRENT_TIMESTAMP, are created
   * here. The other metadata columns come from DB_UPGRADES entry 5.
   */
  public static final String METADATA_SQL_CREATE_METADATA_TABLE =
      SQL_SUB_CREATE_TABLE_IF_NOT_EXISTS + TABLE_CACHE_METADATA + " ("
          + C_CACHE_METADATA_BUILDING_ID + " " + SQL_SUB_INTEGER_PRIMARY_KEY + ", "
          + C_CACHE_METADATA_ACCESS_TIME + " " + SQL_SUB_COLUMNCONSTRAINT_DATECOLUMN + ""
          + ");";

  /**
   * Map of DB upgrade statements
   */
  public static TreeMap<Integer, String> DB_UPGRADES = new TreeMap<Integer, String>();

  static {
    // DB_UPGRADES is a TreeMap, so iterating it returns entries in ascending key order. Keys not
    // put here, such as 1 or 9, have no entry. Entry 0 joins three create statements with blank
    // lines, so whatever runs an entry must handle more than one statement in a single string.
    DB_UPGRADES.put(0, METADATA_SQL_CREATE_METADATA_TABLE + "\n\n"
        + METADATA_SQL_CREATE_BUILDING_LIST_TABLE + "\n\n"
        + SQL_TABLE_STORED_TAGS);
    DB_UPGRADES.put(2, "");//empty
    // Creates the download request table without datauri, which entry 4 adds afterwards.
    DB_UPGRADES.put(3, SQL_TABLE_DOWNLOAD_REQUEST);
    // SQLite accepts ADD without the COLUMN keyword. Rows that already exist get NULL in the new
    // datauri column.
    DB_UPGRADES.put(4, "ALTER TABLE " + TABLE_DOWNLOAD_REQUESTS + " ADD " + C_DOWNLOAD_REQ_DATAURI + " TEXT ");
    // Entry 5 holds two ALTER statements separated by a semicolon and blank lines. SQLite rejects
    // adding a NOT NULL column without a default, so DEFAULT 0 is needed, and existing metadata
    // rows read 0 for both times.
    DB_UPGRADES.put(5, "ALTER TABLE " + TABLE_CACHE_METADATA + " ADD " + C_CACHE_METADATA_CREATION_TIME + " INTEGER NOT NULL DEFAULT 0;" + "\n\n"
        + " ALTER TABLE " + TABLE_CACHE_METADATA + " ADD " + C_CACHE_METADATA_UPDATE_TIME + " INTEGER NOT NULL DEFAULT 0");
    DB_UPGRADES.put(6, "");//empty
    // Entry 7 creates the statistics table, whose foreign key refers to building(id).
    DB_UPGRADES.put(7, SQL_TABLE_STATISTICS_CACHE);
    // Entry 8 creates the stored pins table with its replace-on-duplicate rule.
    DB_UPGRADES.put(8, SQL_TABLE_STORED_PINS);
    // Entry 10 creates the proximity_data table.
    DB_UPGRADES.put(10, SQL_TABLE_PROXIMITY_EVENTS);
    DB_UPGRADES.put(11, "");//empty
    // Entry 12 creates the in-app statistics cache.
    DB_UPGRADES.put(12, SQL_TABLE_INAPP_STATISTICS_CACHE);
    // UNIQUE on building_id with ON CONFLICT REPLACE keeps at most one row per building. Recording
    // building 3 again replaces its last_notified and last_seen values.
    DB_UPGRADES.put(18,
        "CREATE TABLE IF NOT EXISTS " + TABLE_PREFS_NOTIFICATION_GUIDE_AVAILABLE + "(" + C_BID + " INTEGER NOT NULL, " +
            C_PREF_NOTIFICATION_LAST_NOTIFIED + " TEXT, " +
            C_PREF_NOTIFICATION_LAST_SEEN + " INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
            "FOREIGN KEY (" + C_BID + ") REFERENCES building(id), " +
            "UNIQUE (" + C_BID + ") ON CONFLICT REPLACE);");
    // A beacon is unique per building, uuid, major and minor. Inserting building 3, uuid u, major
    // 1, minor 2 a second time replaces the row, including its tag_id and image_uri.
    DB_UPGRADES.put(19,
        "CREATE TABLE IF NOT EXISTS " + TABLE_CACHE_GUIDE_BEACONS + "(" +
            C_BID + " INTEGER NOT NULL, " +
            C_TAGID + " TEXT NOT NULL, " +
            C_CACHE_GUIDE_BEACONS_UUID + " TEXT NOT NULL, " +
            C_CACHE_GUIDE_BEACONS_MAJOR + " INTEGER NOT NULL, " +
            C_CACHE_GUIDE_BEACONS_MINOR + " INTEGER NOT NULL, " +
            C_CACHE_GUIDE_BEACONS_IMAGE_URI + " TEXT, " +
            "FOREIGN KEY (" + C_BID + ") REFERENCES building(id), " +
            "FOREIGN KEY (" + C_TAGID + ") REFERENCES tag(id), " +
            "UNIQUE (" + C_BID + ", " + C_CACHE_GUIDE_BEACONS_UUID + ", " + C_CACHE_GUIDE_BEACONS_MAJOR + ", " + C_CACHE_GUIDE_BEACONS_MINOR + ") ON CONFLICT REPLACE" +
            ");");
  }


}
