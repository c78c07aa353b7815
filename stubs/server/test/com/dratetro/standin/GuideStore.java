// Stand-in for the backend's guide database: loads the sample guides (server.json and the guide SQL
// scripts in the data folder), keeps their rows in memory, answers lookups on them and routes over
// their graph. The SQL scripts are the same text that GetBuildingViaId hands to the app.
package com.dratetro.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads server.json and each guide's SQL script from the data folder in the constructor. Only the
 * rows of INSERT statements are kept, in per-table lists that the lookup and routing methods
 * search one row at a time. Routing builds a weighted node graph from the edges and routes rows,
 * picks the node nearest the start, and runs a shortest-path search leg by leg. A missing flavour,
 * destination, graph or route is thrown as a BackendError with code 404.
 */
final class GuideStore {

    /** The statement delimiter that GuideContentProvider splits the guide script on. */
    static final String DELIMITER = ";$\n";
    private static final Pattern INSERT = Pattern.compile(
            "INSERT\\s+(?:OR\\s+\\w+\\s+)?INTO\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*(.*)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final File dataDir;
    final Map<String, Object> config;
    private final String schema;
    private final Map<Integer, String> scripts = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> guides = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();

    GuideStore(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.config = Json.object(Json.parse(read("server.json")));
        this.schema = read("schema.sql");
        for (Object g : Json.list(config.get("guides"))) {
            Map<String, Object> guide = Json.object(g);
            int id = (int) num(guide.get("id"));
            String script = read(str(guide.get("sql")));
            guides.put(id, guide);
            scripts.put(id, script);
            load(script);
        }
    }

    String read(String path) throws IOException {
        return new String(bytes(path), StandardCharsets.UTF_8);
    }

    byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(dataDir, path).toPath());
    }

    /**
     * The SQL script of a guide. The CREATE TABLE IF NOT EXISTS statements always lead it, whatever
     * "structure" asks for: the app may have reset its database between asking and importing.
     */
    String script(int guideID) {
        return schema + scripts.get(guideID);
    }

    List<Integer> guideIDs() {
        return new ArrayList<>(guides.keySet());
    }

    Map<String, Object> guide(long id) {
        return guides.get((int) id);
    }

    // region Rows

    private void load(String script) {
        // Only statements that match INSERT are read; CREATE TABLE and every other statement are
        // skipped. So no column type, key or constraint applies to these rows as it would in an
        // SQL database, and each value keeps the type its literal gives it.
        for (String statement : script.split(Pattern.quote(DELIMITER))) {
            Matcher m = INSERT.matcher(stripComments(statement).trim());
            if (!m.matches()) continue;
            String[] columns = m.group(2).split(",");
            List<Map<String, Object>> rows = tables.computeIfAbsent(m.group(1).toLowerCase(), t -> new ArrayList<>());
            for (List<Object> tuple : tuples(m.group(3))) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) row.put(columns[i].trim(), tuple.get(i));
                // A conflict clause such as OR REPLACE is matched but not acted on. Only a row
                // equal in every column to an earlier one is dropped, so a row that repeats a key
                // with other values is kept as a second row, where SQLite would resolve the
                // conflict on the key.
                if (!rows.contains(row)) rows.add(row);
            }
        }
    }

    private static String stripComments(String statement) {
        return statement.replaceAll("(?m)^\\s*--.*$", "");
    }

    /** Reads "(1, 'a''b', NULL, 2.5), (...)" into lists of Long, Double, String and null. */
    private static List<List<Object>> tuples(String values) {
        List<List<Object>> tuples = new ArrayList<>();
        List<Object> tuple = null;
        int i = 0;
        while (i < values.length()) {
            char c = values.charAt(i);
            if (c == '(') {
                tuple = new ArrayList<>();
                i++;
            } else if (c == ')') {
                tuples.add(tuple);
                i++;
            } else if (c == '\'') {
                StringBuilder s = new StringBuilder();
                i++;
                while (true) {
                    char d = values.charAt(i++);
                    if (d == '\'') {
                        if (i < values.length() && values.charAt(i) == '\'') { s.append('\''); i++; } else break;
                    } else s.append(d);
                }
                Objects.requireNonNull(tuple).add(s.toString());
            } else if (c == ',' || Character.isWhitespace(c) || c == ';') {
                i++;
            } else {
                int start = i;
                while (i < values.length() && ",) \n\t".indexOf(values.charAt(i)) < 0) i++;
                String word = values.substring(start, i);
                Object value = word.equalsIgnoreCase("NULL") ? null
                        : word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
                Objects.requireNonNull(tuple).add(value);
            }
        }
        return tuples;
    }

    List<Map<String, Object>> rows(String table) {
        return tables.getOrDefault(table, Collections.emptyList());
    }

    /** Rows whose column equals the value, compared as text, so 1 matches "1". */
    List<Map<String, Object>> where(String table, String column, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows(table)) {
            if (same(row.get(column), value)) found.add(row);
        }
        return found;
    }

    Map<String, Object> first(String table, String column, Object value) {
        List<Map<String, Object>> found = where(table, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Unlike = under SQLite's default collation, which is case-sensitive, text is compared
     * ignoring case, and a number matches any text that prints the same: 1 (a Long) matches "1",
     * but 1.0 (a Double) prints as "1.0" and does not match "1".
     */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
    }

    static long num(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (value == null || String.valueOf(value).trim().isEmpty()) return 0;
        return (long) Double.parseDouble(String.valueOf(value).trim());
    }

    static double dbl(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null || String.valueOf(value).trim().isEmpty()) return 0;
        return Double.parseDouble(String.valueOf(value).trim());
    }

    static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    // endregion
    // region Lookups

    Map<String, Object> tag(String id) {
        return id == null ? null : first("tag", "id", id);
    }

    Map<String, String> attributes(String tagID) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (Map<String, Object> row : where("tag_has_attributes", "tag_id", tagID)) {
            attributes.put(str(row.get("attribute_name")), str(row.get("attribute_value")));
        }
        return attributes;
    }

    Map<String, Object> node(long guideID, long nodeID) {
        for (Map<String, Object> row : where("nodes", "node_id", nodeID)) {
            if (num(row.get("building_id")) == guideID) return row;
        }
        return null;
    }

    Map<String, Object> tagOfNode(long guideID, long nodeID) {
        for (Map<String, Object> row : where("tag", "node_id", nodeID)) {
            if (num(row.get("building_id")) == guideID) return row;
        }
        return null;
    }

    /** The floor of a node is the 'floor' attribute of the tag on it (0 without one). */
    int floorOfNode(long guideID, long nodeID) {
        Map<String, Object> tag = tagOfNode(guideID, nodeID);
        return tag == null ? 0 : (int) num(attributes(str(tag.get("id"))).get("floor"));
    }

    String rootTag(long guideID) {
        for (Map<String, Object> row : where("tag", "building_id", guideID)) {
            if (row.get("parent_id") == null) return str(row.get("id"));
        }
        return null;
    }

    Map<String, Object> building(long guideID) {
        return first("building", "id", guideID);
    }

    Map<String, Object> address(long guideID) {
        Map<String, Object> building = building(guideID);
        return building == null ? null : first("address", "id", building.get("address_id"));
    }

    /** The guide a tag, room or multi-route belongs to; -1 if unknown. */
    long guideOf(String table, Object id) {
        Map<String, Object> row = first(table, "id", id);
        return row == null ? -1 : num(row.get("building_id"));
    }

    /** Distance in metres on a sphere, the measure the app's SQL function distance() uses. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Whether the point lies inside the polygon of [lat, lon] corners (ray casting). */
    static boolean inside(double lat, double lon, List<double[]> polygon) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double[] a = polygon.get(i), b = polygon.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) in = !in;
        }
        return in;
    }

    // endregion
    // region Routing

    /** A step of the graph: the next node, its cost and whether the flavour only allows it reluctantly. */
    private static final class Step {
        final long to;
        final double cost;
        final boolean nonConform;

        Step(long to, double cost, boolean nonConform) {
            this.to = to;
            this.cost = cost;
            this.nonConform = nonConform;
        }
    }

    /**
     * The node graph of a guide: each edge is the chain of its route rows (prev/next), and each
     * segment costs its share of the edge length, or of the edge's length in the flavour.
     */
    private Map<Long, List<Step>> graph(long guideID, Long flavorID) {
        Map<Long, List<Step>> graph = new HashMap<>();
        for (Map<String, Object> edge : where("edges", "building_id", guideID)) {
            long edgeID = num(edge.get("id"));
            double length = dbl(edge.get("length"));
            boolean nonConform = false;
            if (flavorID != null) {
                for (Map<String, Object> f : where("edge_has_flavor", "edge_id", edgeID)) {
                    if (num(f.get("flavor_id")) == flavorID && num(f.get("building_id")) == guideID) {
                        nonConform = dbl(f.get("length")) > 2 * length;
                        length = dbl(f.get("length"));
                    }
                }
            }
            List<Long> chain = chain(guideID, edgeID);
            double total = 0;
            for (int i = 1; i < chain.size(); i++) total += geo(guideID, chain.get(i - 1), chain.get(i));
            for (int i = 1; i < chain.size(); i++) {
                double share = total > 0 ? geo(guideID, chain.get(i - 1), chain.get(i)) / total : 1.0 / (chain.size() - 1);
                long a = chain.get(i - 1), b = chain.get(i);
                graph.computeIfAbsent(a, k -> new ArrayList<>()).add(new Step(b, length * share, nonConform));
                graph.computeIfAbsent(b, k -> new ArrayList<>()).add(new Step(a, length * share, nonConform));
            }
        }
        return graph;
    }

    /** The nodes of an edge in order, starting at the row without a previous node. */
    private List<Long> chain(long guideID, long edgeID) {
        Map<Long, Long> next = new HashMap<>();
        Long start = null;
        for (Map<String, Object> row : where("routes", "edge_id", edgeID)) {
            if (num(row.get("building_id")) != guideID) continue;
            next.put(num(row.get("node_id")), num(row.get("nextnode_id")));
            if (num(row.get("prevnode_id")) == 0) start = num(row.get("node_id"));
        }
        List<Long> chain = new ArrayList<>();
        for (Long n = start; n != null && n != 0 && !chain.contains(n); n = next.get(n)) chain.add(n);
        return chain;
    }

    private double geo(long guideID, long a, long b) {
        Map<String, Object> na = node(guideID, a), nb = node(guideID, b);
        return distance(dbl(na.get("lat")), dbl(na.get("lon")), dbl(nb.get("lat")), dbl(nb.get("lon")));
    }

    Long flavorID(String name) {
        // the app's own standard flavour (id 0, "Standard") is no row: routing without a flavour
        if (name == null || name.isEmpty() || name.equals("Standard")) return null;
        Map<String, Object> flavor = first("routing_flavors", "name", name);
        if (flavor == null) throw new BackendError(404, "Unknown routing flavour '" + name + "'");
        return num(flavor.get("id"));
    }

    /** The node nearest to the position, preferring nodes on the given floor. */
    long nearestNode(long guideID, double lat, double lon, int floor) {
        long best = -1;
        double bestScore = Double.MAX_VALUE;
        for (Map<String, Object> node : where("nodes", "building_id", guideID)) {
            long id = num(node.get("node_id"));
            double score = distance(lat, lon, dbl(node.get("lat")), dbl(node.get("lon")))
                    + (floorOfNode(guideID, id) == floor ? 0 : 1e6);
            if (score < bestScore) {
                bestScore = score;
                best = id;
            }
        }
        if (best < 0) throw new BackendError(404, "Guide " + guideID + " has no routing graph");
        return best;
    }

    /**
     * Routes from the position through the destination tags in order. Each leg is a list of nodes as
     * the app's InternalRouteNode reads them; the flag tells whether a leg used a non-conforming edge.
     */
    List<List<Map<String, Object>>> route(long guideID, double lat, double lon, int floor, List<String> destinations,
                                          String flavorName, boolean[] usedNonConform) {
        Map<Long, List<Step>> graph = graph(guideID, flavorID(flavorName));
        List<List<Map<String, Object>>> legs = new ArrayList<>();
        long from = nearestNode(guideID, lat, lon, floor);
        for (String destination : destinations) {
            Map<String, Object> tag = tag(destination);
            if (tag == null || num(tag.get("building_id")) != guideID) {
                throw new BackendError(404, "Unknown destination '" + destination + "'");
            }
            long to = num(tag.get("node_id"));
            legs.add(leg(guideID, graph, from, to, usedNonConform));
            from = to;
        }
        return legs;
    }

    private List<Map<String, Object>> leg(long guideID, Map<Long, List<Step>> graph, long from, long to, boolean[] usedNonConform) {
        Map<Long, Double> cost = new HashMap<>();
        Map<Long, Step> via = new HashMap<>();
        Map<Long, Long> previous = new HashMap<>();
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[1], b[1]));
        cost.put(from, 0.0);
        queue.add(new double[]{from, 0});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            long node = (long) head[0];
            if (head[1] > cost.get(node)) continue;
            if (node == to) break;
            for (Step step : graph.getOrDefault(node, Collections.emptyList())) {
                double c = head[1] + step.cost;
                if (c < cost.getOrDefault(step.to, Double.MAX_VALUE)) {
                    cost.put(step.to, c);
                    previous.put(step.to, node);
                    via.put(step.to, step);
                    queue.add(new double[]{step.to, c});
                }
            }
        }
        if (!cost.containsKey(to)) throw new BackendError(404, "No route between nodes " + from + " and " + to);
        List<Long> path = new ArrayList<>();
        for (Long n = to; n != null; n = previous.get(n)) path.add(0, n);
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (int i = 0; i < path.size(); i++) {
            long id = path.get(i);
            Map<String, Object> node = node(guideID, id);
            double nLat = dbl(node.get("lat")), nLon = dbl(node.get("lon"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("node_id", id);
            out.put("lat", nLat);
            out.put("lon", nLon);
            out.put("floor", floorOfNode(guideID, id));
            double distance = 0;
            if (i + 1 < path.size()) {
                Map<String, Object> next = node(guideID, path.get(i + 1));
                distance = distance(nLat, nLon, dbl(next.get("lat")), dbl(next.get("lon")));
                if (i > 0) {
                    Map<String, Object> prev = node(guideID, path.get(i - 1));
                    double in = bearing(dbl(prev.get("lat")), dbl(prev.get("lon")), nLat, nLon);
                    double outBearing = bearing(nLat, nLon, dbl(next.get("lat")), dbl(next.get("lon")));
                    if (distance > 0 && distance(dbl(prev.get("lat")), dbl(prev.get("lon")), nLat, nLon) > 0) {
                        out.put("angle", Math.round((outBearing - in + 360) % 360));
                    }
                }
            }
            out.put("distance", Math.round(distance * 10) / 10.0);
            Map<String, Object> tag = tagOfNode(guideID, id);
            String transition = tag == null ? null : attributes(str(tag.get("id"))).get("transitionType");
            if (transition != null) out.put("transitionType", transition);
            Step step = via.get(id);
            if (step != null && step.nonConform) {
                out.put("notFlavorConform", true);
                usedNonConform[0] = true;
            }
            nodes.add(out);
        }
        return nodes;
    }

    // endregion
}
