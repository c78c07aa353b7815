-- Stand-in for the guide structure that the backend's GetBuildingViaId sends (with "structure": true):
-- the tables and columns that the app's queries read (DataHub, the providers, DataHubRoutingController).
-- Statements end with ";$" and a newline, the delimiter GuideContentProvider splits on.
CREATE TABLE IF NOT EXISTS address (id INTEGER PRIMARY KEY, administrativarea TEXT, city TEXT, thoroughfare TEXT, thoroughfare_no TEXT, postalcode TEXT, lat REAL, lon REAL);$
CREATE TABLE IF NOT EXISTS building (id INTEGER PRIMARY KEY, name TEXT NOT NULL, address_id INTEGER);$
CREATE TABLE IF NOT EXISTS building_has_parentbuilding (building_id INTEGER NOT NULL, parentbuilding_id INTEGER NOT NULL, displayname TEXT, PRIMARY KEY (building_id, parentbuilding_id));$
CREATE TABLE IF NOT EXISTS building_has_features (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, option_name TEXT NOT NULL, option_value TEXT, UNIQUE (building_id, option_name));$
CREATE TABLE IF NOT EXISTS building_has_ap (id TEXT NOT NULL, building_id INTEGER NOT NULL, type TEXT NOT NULL, bssid TEXT NOT NULL, major INTEGER, minor INTEGER, lat REAL, lon REAL, floor INTEGER, geofence_distance REAL, height REAL, fcc REAL, devicetype TEXT, confidence REAL, content_uri TEXT, PRIMARY KEY (building_id, bssid, major, minor));$
CREATE TABLE IF NOT EXISTS tag (id TEXT PRIMARY KEY, building_id INTEGER NOT NULL, parent_id TEXT, group_id INTEGER, node_id INTEGER);$
CREATE TABLE IF NOT EXISTS tag_has_attributes (tag_id TEXT NOT NULL, attribute_name TEXT NOT NULL, attribute_value TEXT, PRIMARY KEY (tag_id, attribute_name));$
CREATE TABLE IF NOT EXISTS building_has_tag (building_id INTEGER NOT NULL, tag_id TEXT NOT NULL, PRIMARY KEY (building_id, tag_id));$
CREATE TABLE IF NOT EXISTS categories (category_id INTEGER PRIMARY KEY, category_name TEXT, category_handle TEXT);$
CREATE TABLE IF NOT EXISTS building_has_category (building_id INTEGER NOT NULL, category_id INTEGER NOT NULL, visible INTEGER DEFAULT 1, PRIMARY KEY (building_id, category_id));$
CREATE TABLE IF NOT EXISTS keywords (id INTEGER PRIMARY KEY, keyword TEXT UNIQUE);$
CREATE TABLE IF NOT EXISTS tag_has_keyword (tag_id TEXT NOT NULL, keyword_id INTEGER NOT NULL, PRIMARY KEY (tag_id, keyword_id));$
CREATE TABLE IF NOT EXISTS building_has_keyword (building_id INTEGER NOT NULL, keyword_id INTEGER NOT NULL, PRIMARY KEY (building_id, keyword_id));$
CREATE TABLE IF NOT EXISTS tag_has_quicksearch (tag_id TEXT NOT NULL, destination TEXT NOT NULL, PRIMARY KEY (tag_id, destination));$
CREATE TABLE IF NOT EXISTS building_has_quicksearch (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, name TEXT, value TEXT, image TEXT, extension TEXT);$
CREATE TABLE IF NOT EXISTS nodes (node_id INTEGER NOT NULL, building_id INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, PRIMARY KEY (building_id, node_id));$
CREATE TABLE IF NOT EXISTS edges (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, length REAL NOT NULL);$
CREATE TABLE IF NOT EXISTS routes (building_id INTEGER NOT NULL, edge_id INTEGER NOT NULL, node_id INTEGER NOT NULL, prevnode_id INTEGER, nextnode_id INTEGER, PRIMARY KEY (building_id, edge_id, node_id));$
CREATE TABLE IF NOT EXISTS edge_connections (building_id INTEGER NOT NULL, edge1_id INTEGER NOT NULL, edge2_id INTEGER NOT NULL, direction INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (building_id, edge1_id, edge2_id));$
CREATE TABLE IF NOT EXISTS routing_flavors (id INTEGER PRIMARY KEY, name TEXT NOT NULL, comment TEXT);$
CREATE TABLE IF NOT EXISTS edge_has_flavor (building_id INTEGER NOT NULL, flavor_id INTEGER NOT NULL, edge_id INTEGER NOT NULL, length REAL NOT NULL, PRIMARY KEY (building_id, flavor_id, edge_id));$
CREATE TABLE IF NOT EXISTS room (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, floor INTEGER NOT NULL, room_name TEXT, room_handle TEXT, room_uri TEXT, external_identifier TEXT);$
CREATE TABLE IF NOT EXISTS room_has_corners (room_id INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, ord INTEGER NOT NULL, PRIMARY KEY (room_id, ord));$
CREATE TABLE IF NOT EXISTS room_has_settings (room_id INTEGER PRIMARY KEY, color TEXT, bgColor TEXT, textColor TEXT, ord INTEGER);$
CREATE TABLE IF NOT EXISTS room_has_content (room_id INTEGER NOT NULL, type TEXT NOT NULL, ord INTEGER NOT NULL, icon TEXT, displayname TEXT, content TEXT, PRIMARY KEY (room_id, ord));$
CREATE TABLE IF NOT EXISTS tag_has_room (tag_id TEXT NOT NULL, room_id INTEGER NOT NULL, PRIMARY KEY (tag_id, room_id));$
CREATE TABLE IF NOT EXISTS building_has_room (building_id INTEGER NOT NULL, room_id INTEGER NOT NULL, PRIMARY KEY (building_id, room_id));$
CREATE TABLE IF NOT EXISTS region (id INTEGER PRIMARY KEY, region_name TEXT);$
CREATE TABLE IF NOT EXISTS region_has_vertices (region_id INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, ord INTEGER NOT NULL, PRIMARY KEY (region_id, ord));$
CREATE TABLE IF NOT EXISTS building_has_region (building_id INTEGER NOT NULL, region_id INTEGER NOT NULL, PRIMARY KEY (building_id, region_id));$
CREATE TABLE IF NOT EXISTS multi_destination_route (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, name TEXT NOT NULL, description TEXT, resumable INTEGER NOT NULL DEFAULT 0);$
CREATE TABLE IF NOT EXISTS multi_destination_route_item (route_id INTEGER NOT NULL, tag_id TEXT NOT NULL, ord INTEGER NOT NULL, PRIMARY KEY (route_id, ord));$
