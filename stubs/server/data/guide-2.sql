-- Stand-in for the content of guide 2 that the backend's GetBuildingViaId sends: a small annex whose
-- guide is protected by a password (Authenticate), one floor, two tags and one room.
INSERT OR REPLACE INTO address (id, administrativarea, city, thoroughfare, thoroughfare_no, postalcode, lat, lon) VALUES
  (2, 'Beispielland', 'Beispielstadt', 'Musterstrasse', '3', '12345', 51.9605, 7.626);$
INSERT OR REPLACE INTO building (id, name, address_id) VALUES
  (2, 'Private Annex', 2);$
INSERT OR REPLACE INTO building_has_parentbuilding (building_id, parentbuilding_id, displayname) VALUES
  (2, 1, 'Sample Tower');$
INSERT OR REPLACE INTO building_has_features (id, building_id, option_name, option_value) VALUES
  (101, 2, 'ble', '0'),
  (102, 2, 'gnss', '1'),
  (103, 2, 'primary_color', '#37474F'),
  (104, 2, 'secondary_color', '#ECEFF1'),
  (105, 2, 'guide_refresh_interval', '3600');$
INSERT OR REPLACE INTO nodes (node_id, building_id, lat, lon) VALUES
  (101, 2, 51.9605, 7.626),
  (102, 2, 51.9605, 7.6262);$
INSERT OR REPLACE INTO tag (id, building_id, parent_id, group_id, node_id) VALUES
  ('PRIV0001', 2, NULL, 1, 101),
  ('PRIV0002', 2, 'PRIV0001', 1, 102);$
INSERT OR REPLACE INTO building_has_tag (building_id, tag_id) VALUES
  (2, 'PRIV0001'),
  (2, 'PRIV0002');$
INSERT OR REPLACE INTO tag_has_attributes (tag_id, attribute_name, attribute_value) VALUES
  ('PRIV0001', 'displayname', 'Annex entrance'),
  ('PRIV0001', 'floor', '0'),
  ('PRIV0002', 'displayname', 'Meeting room'),
  ('PRIV0002', 'description', 'Board room of the annex'),
  ('PRIV0002', 'floor', '0'),
  ('PRIV0002', 'showPoiTitle', '1');$
INSERT OR REPLACE INTO edges (id, building_id, length) VALUES
  (101, 2, 13.7);$
INSERT OR REPLACE INTO routes (building_id, edge_id, node_id, prevnode_id, nextnode_id) VALUES
  (2, 101, 101, 0, 102),
  (2, 101, 102, 101, 0);$
INSERT OR REPLACE INTO categories (category_id, category_name, category_handle) VALUES
  (3, 'Rooms', '#rooms');$
INSERT OR REPLACE INTO building_has_category (building_id, category_id, visible) VALUES
  (2, 3, 1);$
INSERT OR REPLACE INTO keywords (id, keyword) VALUES
  (3, '#rooms');$
INSERT OR REPLACE INTO building_has_keyword (building_id, keyword_id) VALUES
  (2, 3);$
INSERT OR REPLACE INTO tag_has_keyword (tag_id, keyword_id) VALUES
  ('PRIV0002', 3);$
INSERT OR REPLACE INTO room (id, building_id, floor, room_name, room_handle, room_uri, external_identifier) VALUES
  (101, 2, 0, 'Meeting room', 'meeting-room', NULL, 'A-0.01');$
INSERT OR REPLACE INTO building_has_room (building_id, room_id) VALUES
  (2, 101);$
INSERT OR REPLACE INTO tag_has_room (tag_id, room_id) VALUES
  ('PRIV0002', 101);$
INSERT OR REPLACE INTO room_has_settings (room_id, color, bgColor, textColor, ord) VALUES
  (101, 'B0BEC5', 'ECEFF1', '263238', 0);$
INSERT OR REPLACE INTO room_has_corners (room_id, lat, lon, ord) VALUES
  (101, 51.96045, 7.62615, 0),
  (101, 51.96045, 7.62625, 1),
  (101, 51.96055, 7.62625, 2),
  (101, 51.96055, 7.62615, 3);$
INSERT OR REPLACE INTO room_has_content (room_id, type, ord, icon, displayname, content) VALUES
  (101, 'text', 0, NULL, 'Note', 'Booked via the front desk');$
