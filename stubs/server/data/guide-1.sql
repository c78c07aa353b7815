-- Stand-in for the content of guide 1 that the backend's GetBuildingViaId sends: one small sample
-- building, two floors, rooms, POIs in categories, a routing graph with a floor change and flavours,
-- beacons, a region and a tour. Every node carries a tag, whose 'floor' attribute gives the node's floor.
INSERT OR REPLACE INTO address (id, administrativarea, city, thoroughfare, thoroughfare_no, postalcode, lat, lon) VALUES
  (1, 'Beispielland', 'Beispielstadt', 'Musterstrasse', '1', '12345', 51.96, 7.6265);$
INSERT OR REPLACE INTO building (id, name, address_id) VALUES
  (1, 'Sample Tower', 1);$
INSERT OR REPLACE INTO building_has_features (id, building_id, option_name, option_value) VALUES
  (1, 1, 'ble', '1'),
  (2, 1, 'gnss', '1'),
  (3, 1, 'wifi', '1'),
  (4, 1, 'rtt', '0'),
  (5, 1, 'ultrasonic', '0'),
  (6, 1, 'stepDetection', '1'),
  (7, 1, 'primary_color', '#1565C0'),
  (8, 1, 'secondary_color', '#FFFFFF'),
  (9, 1, 'accent_color', '#FF8F00'),
  (10, 1, 'force_color', '1'),
  (11, 1, 'map_image_type', 'png'),
  (12, 1, 'round_room_images', '0'),
  (13, 1, 'route_stickiness', '5'),
  (14, 1, 'guide_refresh_interval', '3600'),
  (15, 1, 'gnss_enabled_floors', '0'),
  (16, 1, 'defaultIconSize', '30');$
INSERT OR REPLACE INTO building_has_ap (id, building_id, type, bssid, major, minor, lat, lon, floor, geofence_distance, height, fcc, devicetype, confidence, content_uri) VALUES
  ('6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 1, 'BLE', '6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 100, 1, 51.96, 7.62615, 0, 5.0, 2.5, -59.0, 'iBeacon', 1.0, 'reception'),
  ('6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 1, 'BLE', '6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 100, 2, 51.96, 7.62675, 0, 5.0, 2.5, -59.0, 'iBeacon', 1.0, 'cafe'),
  ('6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 1, 'BLE', '6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 100, 3, 51.96, 7.62675, 1, 5.0, 2.5, -59.0, 'iBeacon', 1.0, 'lecture'),
  ('6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 1, 'BLE', '6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d', 100, 4, 51.96, 7.62615, 1, 5.0, 2.5, -59.0, 'iBeacon', 1.0, 'library'),
  ('02:00:5e:10:00:01', 1, 'WIFI', '02:00:5e:10:00:01', 0, 0, 51.96005, 7.6262, 0, 20.0, 3.0, 0.0, 'ap', 0.8, NULL),
  ('02:00:5e:10:00:02', 1, 'WIFI', '02:00:5e:10:00:02', 0, 0, 51.95995, 7.6268, 1, 20.0, 3.0, 0.0, 'ap', 0.8, NULL);$
INSERT OR REPLACE INTO nodes (node_id, building_id, lat, lon) VALUES
  (1, 1, 51.96, 7.626),
  (2, 1, 51.96, 7.6263),
  (3, 1, 51.96, 7.6266),
  (4, 1, 51.96, 7.6269),
  (5, 1, 51.96015, 7.6263),
  (6, 1, 51.95985, 7.6266),
  (12, 1, 51.9599, 7.62615),
  (7, 1, 51.96, 7.6269),
  (8, 1, 51.96, 7.6266),
  (9, 1, 51.96, 7.6263),
  (10, 1, 51.96015, 7.6266),
  (11, 1, 51.95985, 7.6263),
  (13, 1, 51.9599, 7.6262);$
INSERT OR REPLACE INTO tag (id, building_id, parent_id, group_id, node_id) VALUES
  ('DEMO0001', 1, NULL, 1, 1),
  ('DEMO0002', 1, 'DEMO0001', 1, 5),
  ('DEMO0003', 1, 'DEMO0001', 1, 6),
  ('DEMO0004', 1, 'DEMO0001', 1, 4),
  ('DEMO0005', 1, 'DEMO0001', 1, 7),
  ('DEMO0006', 1, 'DEMO0001', 1, 10),
  ('DEMO0007', 1, 'DEMO0001', 1, 11),
  ('DEMO0008', 1, 'DEMO0001', 1, 12),
  ('DEMO0009', 1, 'DEMO0001', 1, 13),
  ('DEMO0010', 1, 'DEMO0001', 1, 2),
  ('DEMO0011', 1, 'DEMO0001', 1, 3),
  ('DEMO0012', 1, 'DEMO0001', 1, 8),
  ('DEMO0013', 1, 'DEMO0001', 1, 9);$
INSERT OR REPLACE INTO building_has_tag (building_id, tag_id) VALUES
  (1, 'DEMO0001'),
  (1, 'DEMO0002'),
  (1, 'DEMO0003'),
  (1, 'DEMO0004'),
  (1, 'DEMO0005'),
  (1, 'DEMO0006'),
  (1, 'DEMO0007'),
  (1, 'DEMO0008'),
  (1, 'DEMO0009'),
  (1, 'DEMO0010'),
  (1, 'DEMO0011'),
  (1, 'DEMO0012'),
  (1, 'DEMO0013');$
INSERT OR REPLACE INTO tag_has_attributes (tag_id, attribute_name, attribute_value) VALUES
  ('DEMO0001', 'displayname', 'Main entrance'),
  ('DEMO0001', 'description', 'Entrance of the Sample Tower'),
  ('DEMO0001', 'floor', '0'),
  ('DEMO0002', 'displayname', 'Reception'),
  ('DEMO0002', 'description', 'Information and lost property'),
  ('DEMO0002', 'floor', '0'),
  ('DEMO0002', 'clusterPriority', '2'),
  ('DEMO0002', 'showPoiTitle', '1'),
  ('DEMO0002', 'iconSize', '32'),
  ('DEMO0003', 'displayname', 'Cafe'),
  ('DEMO0003', 'description', 'Coffee, tea and cake'),
  ('DEMO0003', 'floor', '0'),
  ('DEMO0003', 'clusterPriority', '1'),
  ('DEMO0003', 'showPoiTitle', '1'),
  ('DEMO0004', 'displayname', 'Elevator'),
  ('DEMO0004', 'floor', '0'),
  ('DEMO0004', 'transitionType', 'elevator'),
  ('DEMO0004', 'transitionRadius', '2.0'),
  ('DEMO0004', 'hideFromSearch', '1'),
  ('DEMO0005', 'displayname', 'Elevator'),
  ('DEMO0005', 'floor', '1'),
  ('DEMO0005', 'transitionType', 'elevator'),
  ('DEMO0005', 'transitionRadius', '2.0'),
  ('DEMO0005', 'hideFromSearch', '1'),
  ('DEMO0006', 'displayname', 'Lecture hall'),
  ('DEMO0006', 'description', 'Room 1.01, 120 seats'),
  ('DEMO0006', 'floor', '1'),
  ('DEMO0006', 'clusterPriority', '1'),
  ('DEMO0006', 'showPoiTitle', '1'),
  ('DEMO0007', 'displayname', 'Library'),
  ('DEMO0007', 'description', 'Room 1.02, reading room'),
  ('DEMO0007', 'floor', '1'),
  ('DEMO0007', 'clusterPriority', '1'),
  ('DEMO0007', 'showPoiTitle', '0'),
  ('DEMO0008', 'displayname', 'Stairs'),
  ('DEMO0008', 'floor', '0'),
  ('DEMO0008', 'transitionType', 'steps'),
  ('DEMO0008', 'transitionRadius', '3.0'),
  ('DEMO0008', 'hideFromSearch', '1'),
  ('DEMO0009', 'displayname', 'Stairs'),
  ('DEMO0009', 'floor', '1'),
  ('DEMO0009', 'transitionType', 'steps'),
  ('DEMO0009', 'transitionRadius', '3.0'),
  ('DEMO0009', 'hideFromSearch', '1'),
  ('DEMO0010', 'displayname', 'Corridor west'),
  ('DEMO0010', 'floor', '0'),
  ('DEMO0010', 'hideFromSearch', '1'),
  ('DEMO0011', 'displayname', 'Corridor east'),
  ('DEMO0011', 'floor', '0'),
  ('DEMO0011', 'hideFromSearch', '1'),
  ('DEMO0012', 'displayname', 'Corridor east, first floor'),
  ('DEMO0012', 'floor', '1'),
  ('DEMO0012', 'hideFromSearch', '1'),
  ('DEMO0013', 'displayname', 'Corridor west, first floor'),
  ('DEMO0013', 'floor', '1'),
  ('DEMO0013', 'hideFromSearch', '1');$
INSERT OR REPLACE INTO edges (id, building_id, length) VALUES
  (1, 1, 20.56),
  (2, 1, 20.56),
  (3, 1, 20.56),
  (4, 1, 16.68),
  (5, 1, 16.68),
  (6, 1, 15.0),
  (7, 1, 20.56),
  (8, 1, 20.56),
  (9, 1, 16.68),
  (10, 1, 16.68),
  (11, 1, 15.14),
  (12, 1, 10.0),
  (13, 1, 13.06);$
INSERT OR REPLACE INTO routes (building_id, edge_id, node_id, prevnode_id, nextnode_id) VALUES
  (1, 1, 1, 0, 2),
  (1, 1, 2, 1, 0),
  (1, 2, 2, 0, 3),
  (1, 2, 3, 2, 0),
  (1, 3, 3, 0, 4),
  (1, 3, 4, 3, 0),
  (1, 4, 2, 0, 5),
  (1, 4, 5, 2, 0),
  (1, 5, 3, 0, 6),
  (1, 5, 6, 3, 0),
  (1, 6, 4, 0, 7),
  (1, 6, 7, 4, 0),
  (1, 7, 7, 0, 8),
  (1, 7, 8, 7, 0),
  (1, 8, 8, 0, 9),
  (1, 8, 9, 8, 0),
  (1, 9, 8, 0, 10),
  (1, 9, 10, 8, 0),
  (1, 10, 9, 0, 11),
  (1, 10, 11, 9, 0),
  (1, 11, 2, 0, 12),
  (1, 11, 12, 2, 0),
  (1, 12, 12, 0, 13),
  (1, 12, 13, 12, 0),
  (1, 13, 13, 0, 9),
  (1, 13, 9, 13, 0);$
INSERT OR REPLACE INTO edge_connections (building_id, edge1_id, edge2_id, direction) VALUES
  (1, 1, 2, 0),
  (1, 1, 4, 0),
  (1, 1, 11, 0),
  (1, 2, 3, 0),
  (1, 2, 4, 0),
  (1, 2, 5, 0),
  (1, 2, 11, 0),
  (1, 3, 5, 0),
  (1, 3, 6, 0),
  (1, 4, 11, 0),
  (1, 6, 7, 0),
  (1, 7, 8, 0),
  (1, 7, 9, 0),
  (1, 8, 9, 0),
  (1, 8, 10, 0),
  (1, 8, 13, 0),
  (1, 10, 13, 0),
  (1, 11, 12, 0),
  (1, 12, 13, 0);$
INSERT OR REPLACE INTO routing_flavors (id, name, comment) VALUES
  (1, 'Barrier-free', 'Avoids stairs'),
  (2, 'Avoid elevator', 'Prefers stairs');$
INSERT OR REPLACE INTO edge_has_flavor (building_id, flavor_id, edge_id, length) VALUES
  (1, 1, 12, 10000.0),
  (1, 2, 6, 10000.0);$
INSERT OR REPLACE INTO categories (category_id, category_name, category_handle) VALUES
  (1, 'Services', '#services'),
  (2, 'Food & drink', '#food'),
  (3, 'Rooms', '#rooms');$
INSERT OR REPLACE INTO building_has_category (building_id, category_id, visible) VALUES
  (1, 1, 1),
  (1, 2, 1),
  (1, 3, 1);$
INSERT OR REPLACE INTO keywords (id, keyword) VALUES
  (1, '#services'),
  (2, '#food'),
  (3, '#rooms'),
  (4, 'coffee'),
  (5, 'books'),
  (6, 'lectures'),
  (7, 'information');$
INSERT OR REPLACE INTO building_has_keyword (building_id, keyword_id) VALUES
  (1, 1),
  (1, 2),
  (1, 3),
  (1, 4),
  (1, 5),
  (1, 6),
  (1, 7);$
INSERT OR REPLACE INTO tag_has_keyword (tag_id, keyword_id) VALUES
  ('DEMO0002', 1),
  ('DEMO0002', 7),
  ('DEMO0003', 2),
  ('DEMO0003', 4),
  ('DEMO0006', 3),
  ('DEMO0006', 6),
  ('DEMO0007', 3),
  ('DEMO0007', 5);$
INSERT OR REPLACE INTO building_has_quicksearch (id, building_id, name, value, image, extension) VALUES
  (1, 1, 'Coffee', 'coffee', 'coffee', 'png'),
  (2, 1, 'Rooms', '#rooms', 'rooms', 'png');$
INSERT OR REPLACE INTO tag_has_quicksearch (tag_id, destination) VALUES
  ('DEMO0001', 'DEMO0002'),
  ('DEMO0001', 'DEMO0003'),
  ('DEMO0001', 'DEMO0006');$
INSERT OR REPLACE INTO room (id, building_id, floor, room_name, room_handle, room_uri, external_identifier) VALUES
  (1, 1, 0, 'Reception', 'reception', NULL, 'R-0.01'),
  (2, 1, 0, 'Cafe', 'cafe', NULL, 'R-0.02'),
  (3, 1, 1, 'Lecture hall', 'lecture-hall', NULL, 'R-1.01'),
  (4, 1, 1, 'Library', 'library', NULL, 'R-1.02');$
INSERT OR REPLACE INTO building_has_room (building_id, room_id) VALUES
  (1, 1),
  (1, 2),
  (1, 3),
  (1, 4);$
INSERT OR REPLACE INTO tag_has_room (tag_id, room_id) VALUES
  ('DEMO0002', 1),
  ('DEMO0003', 2),
  ('DEMO0006', 3),
  ('DEMO0007', 4);$
INSERT OR REPLACE INTO room_has_settings (room_id, color, bgColor, textColor, ord) VALUES
  (1, '90CAF9', 'E3F2FD', '0D47A1', 0),
  (2, 'FFCC80', 'FFF3E0', 'E65100', 1),
  (3, 'A5D6A7', 'E8F5E9', '1B5E20', 2),
  (4, 'CE93D8', 'F3E5F5', '4A148C', 3);$
INSERT OR REPLACE INTO room_has_corners (room_id, lat, lon, ord) VALUES
  (1, 51.96005, 7.62615, 0),
  (1, 51.96005, 7.62645, 1),
  (1, 51.96025, 7.62645, 2),
  (1, 51.96025, 7.62615, 3),
  (2, 51.95975, 7.62645, 0),
  (2, 51.95975, 7.62675, 1),
  (2, 51.95995, 7.62675, 2),
  (2, 51.95995, 7.62645, 3),
  (3, 51.96005, 7.62645, 0),
  (3, 51.96005, 7.62675, 1),
  (3, 51.96025, 7.62675, 2),
  (3, 51.96025, 7.62645, 3),
  (4, 51.95975, 7.62615, 0),
  (4, 51.95975, 7.62645, 1),
  (4, 51.95995, 7.62645, 2),
  (4, 51.95995, 7.62615, 3);$
INSERT OR REPLACE INTO room_has_content (room_id, type, ord, icon, displayname, content) VALUES
  (1, 'telephone', 0, 'phone', 'Phone', '+49 123 456789'),
  (1, 'hours', 1, 'clock', 'Opening hours', 'Mo-Fr 8:00-18:00'),
  (1, 'text', 2, NULL, 'About', 'Ask us <i>anything</i>.<br>We help.'),
  (2, 'hours', 0, 'clock', 'Opening hours', 'Daily 7:00-19:00'),
  (2, 'website', 1, 'web', 'Menu', 'http://cafe.example/menu'),
  (3, 'room_number', 0, 'door', 'Room', '1.01'),
  (3, 'equipment', 1, 'projector', 'Equipment', 'Projector, microphones'),
  (3, 'description', 2, NULL, 'Seats', '-'),
  (4, 'hours', 0, 'clock', 'Opening hours', 'Mo-Sa 9:00-22:00'),
  (4, 'email', 1, 'mail', 'Contact', 'library@sample.example');$
INSERT OR REPLACE INTO region (id, region_name) VALUES
  (1, 'Ground floor west');$
INSERT OR REPLACE INTO building_has_region (building_id, region_id) VALUES
  (1, 1);$
INSERT OR REPLACE INTO region_has_vertices (region_id, lat, lon, ord) VALUES
  (1, 51.9597, 7.626, 0),
  (1, 51.9597, 7.6265, 1),
  (1, 51.9603, 7.6265, 2),
  (1, 51.9603, 7.626, 3);$
INSERT OR REPLACE INTO multi_destination_route (id, building_id, name, description, resumable) VALUES
  (1, 1, 'Discovery tour', 'From the reception through the lecture hall to the library', 1);$
INSERT OR REPLACE INTO multi_destination_route_item (route_id, tag_id, ord) VALUES
  (1, 'DEMO0002', 1),
  (1, 'DEMO0006', 2),
  (1, 'DEMO0007', 3);$
