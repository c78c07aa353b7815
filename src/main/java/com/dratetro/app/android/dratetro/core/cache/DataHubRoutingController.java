/*
 * Reads a building's routing data from one SQLCipher database handle, opened for reading in the
 * constructor, and answers the router's queries. It builds the connection graph with its weights
 * and returns the route nodes of each edge. It also looks up tags and their floors, finds nearest
 * nodes and points of interest, and snaps a position onto nearby route segments. Each query runs
 * SQL on the shared handle and closes its cursor before returning. getNodeFromLocation resets the
 * shared visitedNodeIds list before each recursive findTagOnFloor walk, so that walk depends on
 * the reset coming first.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.base.simplification.Cursors;
import com.dratetro.app.android.dratetro.base.simplification.Databases;
import com.dratetro.app.android.dratetro.core.MultiRouteProvider;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.app.android.dratetro.core.routing.Tag;
import com.dratetro.base.data.Coordinate;
import com.dratetro.base.data.Coordinates;
import com.dratetro.base.data.Locations;
import com.dratetro.base.persistence.Node;
import com.dratetro.base.routing.Edge;
import com.dratetro.base.routing.EdgepathArgument;
import com.dratetro.base.routing.Graph;
import com.dratetro.base.routing.IRouteNode;
import com.dratetro.base.routing.ITag;
import com.dratetro.base.routing.RouteNode;
import com.dratetro.base.routing.RoutingDataAccess;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.routing.DistancedLocation;
import com.dratetro.routing.RoutingGraphProvider;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kotlin.Pair;

import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the database accessor of our routing algorithm.
 */
public class DataHubRoutingController implements RoutingDataAccess, RoutingGraphProvider {


    /* static members */
    private static final Logger logger = LoggerFactory.getLogger(DataHubRoutingController.class);


    /* members */
    private final SQLiteDatabase database;
    /**
     * Node ids already entered by findTagOnFloor during one search. getNodeFromLocation replaces
     * it with a new empty list before each walk, so it must be set before findTagOnFloor runs.
     */
    private ArrayList<Integer> visitedNodeIds;

    /**
     * Table names put directly into SQL text. nodesTable is used by getLatLongFromNode.
     */
    private final String nodesTable = "nodes";
    /**
     * Used in the FROM clause of both graph queries in getEdgeConnectionsByBuilding.
     */
    private final String edgeConnectionsTable = "edge_connections";
    private final String routesTable = "routes";


    /* constructors */
    public DataHubRoutingController(CacheDatabaseHelper helper) {
        // The handle is taken once and shared by every method. Read access is enough because every
        // query here is a SELECT.
        this.database = helper.getReadableDatabase();
    }


    /**
     * This queries the floor attribute of a tag
     * @param tagName The tag to query
     * @return Integer with the floor or 0, if the tag has no floor attribute
     */
    private synchronized Integer queryFloorAttribute( String tagName) {
        // This check only logs. Execution goes on to rawQuery either way.
        if (this.database == null || !this.database.isOpen()) {
            logger.error("sqliteConnection MUST be opened here!");
        }

        // Selects the tag's attribute row named floor. Only the first matching row is read below.
        String sql = "SELECT attribute_value FROM "
                + Tables.Tag.Attributes.INSTANCE.getTableName()
                + " WHERE attribute_name = 'floor' AND  tag_id = ?";

        Cursor cursor = this.database.rawQuery(sql, new String[] {
                tagName
        });

        // A missing attribute and a stored floor of 0 both give 0, so callers cannot tell them
        // apart.
        int floor = 0;
        if (cursor.moveToFirst()) {
            floor = cursor.getInt(cursor.getColumnIndexOrThrow("attribute_value"));
        }
        cursor.close();

        return floor;
    }


    /**
     * Recursively searches for a node till it finds an connected poi
     * @param nodeId    Id of the node to check
     * @param floor The floor we search
     * @param buildingId The building Id
     * @return A String with the tag if it has one on the given floor
     */
    @Nullable
    private String findTagOnFloor(Integer nodeId, int floor, Long buildingId) {
        // Depth-first walk over the routes table. Because a node already in visitedNodeIds returns
        // null at once, cycles in the route data end the recursion instead of looping.
        if (nodeId == null || this.visitedNodeIds.contains(nodeId)) {
            return null; // don't check the same node twice
            //second condition is to prevent stackoverflow
        } else {
            this.visitedNodeIds.add(nodeId);
        }

        // A tagged node ends this branch. Its tag is returned only if its floor matches, and the
        // walk does not go past a tagged node on another floor.
        String tagFromNodeId = this.getTagFromNodeId(nodeId, buildingId);
        if (tagFromNodeId == null) {
            // Each routes row of the node names a previous and a next neighbour. A value of 0
            // marks a missing neighbour, which the checks below skip.
            String statement = "SELECT edge_id, prevnode_id, nextnode_id FROM routes AS r WHERE r.building_id = ? AND r.node_id = ?";
            String[] params = new String[]{
                    buildingId.toString(),
                    nodeId.toString()
            };

            Cursor cursor = this.database.rawQuery(statement, params);
            try {
                if (cursor.getCount() > 0) {
                    // get first poi
                    while (cursor.moveToNext() && tagFromNodeId == null) {
                        int prevnodeId = cursor.getInt(cursor.getColumnIndexOrThrow("prevnode_id"));
                        int nextnodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nextnode_id"));

                        if (prevnodeId != 0) {
                            tagFromNodeId = findTagOnFloor(prevnodeId, floor, buildingId);
                        }

                        if (tagFromNodeId == null && nextnodeId != 0) {
                            tagFromNodeId = findTagOnFloor(nextnodeId, floor, buildingId);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            // getFloorFromTag returns an Integer, which is unboxed here for the int comparison.
            // Its result of 0 for a tag without a floor attribute matches a search on floor 0.
            if (floor == getFloorFromTag(tagFromNodeId)){
               return tagFromNodeId;
            }
            else {
                return null;
            }
        }

        // Reached only for untagged nodes. It holds null unless some neighbour's walk found a tag
        // on the floor.
        return tagFromNodeId;
    }

    /**
     * Passed as a method reference so that MultiRouteDestinations can reach the database.
     */
    private SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Compares raw Pairs by their second values, which are cast to Integer. Any other type there
     * throws ClassCastException.
     */
    private static int compareBySecond(Pair pair, Pair other) {
        return ((Integer) pair.getSecond()).compareTo((Integer) other.getSecond());
    }

    /**
     * The throws clause lets this be called from an RxJava map function, whose apply method may
     * throw Exception.
     */
    private static String extractFirst(Pair pair) throws Exception {
        return (String) pair.getFirst();
    }

    /**
     * @param buildingId The building Id
     * @param node       The node to describe
     * @return The nearest poi with a displayname
     */
    @Nullable
    @Override
    public ITag findBestDescribingPoi(int buildingId, @NonNull IRouteNode node) {
        if (this.database == null || !this.database.isOpen()) {
            logger.error("sqliteConnection MUST be opened here!");
        }

        // The argument order matches the placeholders: latitude and longitude feed distance(),
        // then building and floor feed the WHERE clause.
        String[] selectionArgs = {
                String.valueOf(node.getLatitude()),
                String.valueOf(node.getLongitude()),
                String.valueOf(buildingId),
                String.valueOf(node.getFloor())
        };

        // ORDER BY distance with LIMIT 1 keeps only the nearest tagdetails row that has a display
        // name on the node's floor.
        Cursor nearestPoisCursor = this.database.rawQuery(
                "SELECT displayname, lat, lon, distance(lat, lon, ?, ?) AS distance FROM tagdetails AS n WHERE building_id = ? AND floor = ? AND displayname IS NOT NULL ORDER BY distance ASC LIMIT 1",
                selectionArgs
        );
        try {
            // With no matching row, execution falls through to return null. The finally block
            // closes the cursor on every path.
            if (nearestPoisCursor.moveToFirst()) {
                return new Tag(
                        nearestPoisCursor.getString(nearestPoisCursor.getColumnIndexOrThrow("displayname")),
                        nearestPoisCursor.getDouble(nearestPoisCursor.getColumnIndexOrThrow("lat")),
                        nearestPoisCursor.getDouble(nearestPoisCursor.getColumnIndexOrThrow("lon"))
                );
            }
        } finally {
            nearestPoisCursor.close();
        }

        return null;
    }


    @NonNull
    @Override
    public List<String> getDestinations(int buildingId) {
        // Collects the pairs emitted by MultiRouteDestinations, sorts them by their Integer second
        // value in ascending order, and keeps each first value as a String. blockingGet makes the
        // caller wait until the source completes. Example: ("B",2),("A",1) becomes [A, B].
        return Observable.create(new MultiRouteProvider.MultiRouteDestinations(buildingId, this::getDatabase))
                .sorted((pair, other) -> compareBySecond(pair, other))
                .map(o -> extractFirst(o))
                .toList().blockingGet();
    }


    @NonNull
    @Override
    public Graph getEdgeConnectionsByBuilding(int buildingId, Integer startNodeId, Integer targetNodeId, int flavorId) {
        if (this.database == null || !this.database.isOpen()) {
            logger.error("sqliteConnection MUST be opened here!");
        }

        Graph graph = new Graph();
        LinkedList<Edge> graphList = new LinkedList<>();

        net.sqlcipher.Cursor cursor = null;
        String query = null;
        // Without a flavor, the single placeholder is the building id in the WHERE clause.
        String args[] = {String.valueOf(buildingId)};

        // A flavorId above 0 selects flavored lengths from edge_has_flavor through LEFT JOINs,
        // while keeping the plain lengths as orgweight1 and orgweight2. The five arguments follow
        // the placeholders: flavor and building for ehf1, flavor and building for ehf2, then
        // building for WHERE.
        if (flavorId > 0) {
            args = new String[]{
                    String.valueOf(flavorId),
                    String.valueOf(buildingId),
                    String.valueOf(flavorId),
                    String.valueOf(buildingId),
                    String.valueOf(buildingId)
            };
            query = "SELECT ec.edge1_id, ec.edge2_id, ehf1.length AS weight1, ehf2.length AS weight2, e1.length AS orgweight1, e2.length AS orgweight2, ec.direction"
                            + " FROM "
                            + edgeConnectionsTable
                            + " AS ec JOIN edges AS e1 ON (e1.id = ec.edge1_id) JOIN edges AS e2 ON (e2.id = ec.edge2_id)"
                            + " LEFT JOIN edge_has_flavor AS ehf1 ON (ehf1.flavor_id = ? AND ehf1.building_id = ? AND ehf1.edge_id = e1.id) LEFT JOIN edge_has_flavor AS ehf2 ON (ehf2.flavor_id = ? AND ehf2.building_id = ? AND ehf2.edge_id = e2.id)"
                            + " WHERE ec.building_id = ?";
        } else {
            // This variant has no orgweight columns. getColumnIndex then returns -1 below, so the
            // fallback and change checks are skipped.
            query = "SELECT ec.edge1_id, ec.edge2_id, e1.length AS weight1, e2.length AS weight2 , ec.direction"
                            + " FROM "
                            + edgeConnectionsTable
                            + " AS ec JOIN edges AS e1 ON (e1.id = ec.edge1_id) JOIN edges AS e2 ON (e2.id = ec.edge2_id)"
                            + " WHERE ec.building_id = ?";
        }

        cursor = this.database.rawQuery(
                query,
                args
        );

        // An empty result returns the Graph with nothing set on it.
        if (cursor.getCount() > 0) {
            new com.dratetro.app.android.dratetro.core.routing.Graph();
            Node startNode;
            Node targetNode;
            while (cursor.moveToNext()) {
                Cursors cursors = new Cursors(cursor);
                Integer startId = cursor.getInt(cursor.getColumnIndexOrThrow("edge1_id"));
                Integer endId = cursor.getInt(cursor.getColumnIndexOrThrow("edge2_id"));
                double weight1 = cursors.getDouble("weight1", false);
                double weight2 = cursors.getDouble("weight2", false);
                // A single flag is shared by both edges of the row. A change on either edge marks
                // both nodes.
                boolean isWeightChanged = false;
                
                int weight1IndexOrg = cursor.getColumnIndex("orgweight1");
                int weight2IndexOrg = cursor.getColumnIndex("orgweight2");

                // A weight of 0 next to a present plain length falls back to that plain length.
                // Example: weight1 0 with orgweight1 12.5 gives 12.5.
                if (weight1 == 0 && weight1IndexOrg > -1) {
                    weight1 = cursors.getDouble("orgweight1", false);
                }
                else if(weight1IndexOrg > -1 && Math.abs(weight1 - cursors.getDouble("orgweight1", false)) > 1.0) {
                    isWeightChanged = true;
                }

                if (weight2 == 0 && weight2IndexOrg > -1) {
                    weight2 = cursors.getDouble("orgweight2", false);
                }
                else if(weight2IndexOrg > -1 && Math.abs(weight2 - cursors.getDouble("orgweight2", false)) > 1.0) {
                    isWeightChanged = true;
                }

                // Both nodes are built fresh for each row and carry that row's change flag.
                startNode = new Node(startId, isWeightChanged);
                targetNode = new Node(endId, isWeightChanged);

                // Either end of the row can be the start or the target. A later row with the same
                // id sets it again with its own Node instance.
                if (startId.equals(startNodeId)) {
                    graph.setStart(startNode);
                } else if (startId.equals(targetNodeId)) {
                    graph.setTarget(startNode);
                }

                if (endId.equals(startNodeId)) {
                    graph.setStart(targetNode);
                } else if (endId.equals(targetNodeId)) {
                    graph.setTarget(targetNode);
                }
                
                // Direction picks the arcs. A value of 0 or more adds edge1 to edge2 with weight1.
                // A value of 0 or less adds edge2 to edge1 with weight2. So 0 adds both arcs, 1
                // adds only the forward arc and -1 adds only the reverse arc.
                int direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));

                if (direction > -1) {
                    Edge graphEdge = new Edge(startNode, targetNode, weight1);
                    graph.addNodeDistance(
                            startNode,
                            targetNode,
                            weight1
                    );
                    graph.addNodeNeighbor(startNode, targetNode);

                    graphList.add(graphEdge);
                }
                if (direction < 1) {
                    Edge graphEdge = new Edge(targetNode, startNode, weight2);
                    graph.addNodeDistance(
                            targetNode,
                            startNode,
                            weight2
                    );
                    graph.addNodeNeighbor(targetNode, startNode);
                    graphList.add(graphEdge);
                }
            }

            // The edge list is attached only after every row has been read.
            graph.setGraph(graphList);
        }
        cursor.close();

        return graph;
    }


    /**
     * @param nodeId     Target node
     * @param buildingId The building id to work on
     * @return List with all edge ids
     */
    @Nullable
    @Override
    public List<Integer> getEdgeIdFromRoute(int nodeId, int buildingId) {
        // Locking on this excludes the synchronized methods of this instance during the query.
        synchronized (this) {
            if (this.database == null || !this.database.isOpen()) {
                logger.error("sqliteConnection MUST be opened here!");
            }

            // Stays null when the node has no routes rows, so callers get null rather than an
            // empty list.
            ArrayList<Integer> resultList = null;

            String[] columns = {"edge_id"};

            String whereClause = "node_id = ?"
                    + " AND building_id = ?";

            // The building id passes through Long only to become text. The string is the same as
            // for the int.
            String[] whereArgs = {
                    Integer.valueOf(nodeId).toString(),
                    Long.valueOf(buildingId).toString()
            };

            Cursor cursor;
            cursor = this.database.query(
                    "routes",
                    columns,
                    whereClause,
                    whereArgs,
                    null, null, null
            );

            if (cursor.getCount() > 0) {
                resultList = new ArrayList<>(cursor.getCount());

                while (cursor.moveToNext()) {
                    int indexEdgeId = cursor.getColumnIndexOrThrow("edge_id");
                    // The contains check drops repeated edge ids and keeps first-seen order.
                    // Example: rows 7, 3, 7 give [7, 3].
                    if (!resultList.contains(cursor.getInt(indexEdgeId))) {
                        resultList.add(cursor.getInt(indexEdgeId));
                    }
                }
            }

            cursor.close();

            return resultList;
        }
    }


    /**
     * Query the arguments of an edge based on the id.
     *
     * @param edgeId     The id of the edge to query.
     * @param buildingId The building id to work on.
     * @return List with all the arguments.
     */
    @NonNull
    @Override
    public List<EdgepathArgument> getEdgepathArguments(Integer edgeId, int buildingId) {

        if (this.database == null || !this.database.isOpen()) {
            logger.error("sqliteConnection MUST be opened here!");
        }

        // Starts as an empty array, so a query with no rows returns an empty list instead of null.
        EdgepathArgument[] edgepathArguments = new EdgepathArgument[0];

        // Joins each route row of the edge with its node's coordinates. The outer joins add the
        // tag attributes floor, transitionType and transitionRadius, so untagged nodes still
        // appear with NULLs in those columns.
        String query = "SELECT r.node_id, r.edge_id, r.prevnode_id, r.nextnode_id, n.lat AS lat, n.lon AS lon, tha.attribute_value AS attr, tha2.attribute_value AS type, tha3.attribute_value AS transitionRadius FROM routes AS r INNER JOIN nodes AS n ON (r.node_id = n.node_id AND r.building_id = n.building_id) LEFT OUTER JOIN tag AS t ON (t.node_id = n.node_id AND t.building_id = n.building_id) LEFT OUTER JOIN tag_has_attributes AS tha ON (tha.tag_id = t.id AND tha.attribute_name = 'floor') LEFT OUTER JOIN tag_has_attributes AS tha2 ON (tha2.tag_id = t.id AND tha2.attribute_name = 'transitionType') LEFT OUTER JOIN tag_has_attributes AS tha3 ON (tha3.tag_id = t.id AND tha3.attribute_name = 'transitionRadius') WHERE r.edge_id = ? AND r.building_id = ?" +
                "ORDER BY t.id";
        String[] selectionArgs = {
                edgeId.toString(),
                String.valueOf(buildingId)
        };

        Cursor cursor = this.database.rawQuery(query, selectionArgs);

        if (cursor.getCount() > 0) {
            int nodeId, routeEdgeId, prevNodeId, nextNodeId, floorId;
            double lat, lon, transitionRadius;
            String transitionalType;
            // The array is sized to the row count, with one argument per route row in cursor
            // order.
            edgepathArguments = new EdgepathArgument[cursor.getCount()];

            int counter = 0;
            int latId, lonId, floorValueId, transitionType, transitionRadiusId;
            while (cursor.moveToNext()) {
                // These int variables first hold column indexes. Their values are then overwritten
                // with the row values below.
                nodeId = cursor.getColumnIndexOrThrow("node_id");
                routeEdgeId = cursor.getColumnIndexOrThrow("edge_id");
                prevNodeId = cursor.getColumnIndexOrThrow("prevnode_id");
                nextNodeId = cursor.getColumnIndexOrThrow("nextnode_id");
                latId = cursor.getColumnIndexOrThrow("lat");
                lonId = cursor.getColumnIndexOrThrow("lon");
                floorValueId = cursor.getColumnIndexOrThrow("attr");
                transitionType = cursor.getColumnIndexOrThrow("type");
                transitionRadiusId = cursor.getColumnIndexOrThrow("transitionRadius");

                nodeId = cursor.getInt(nodeId);
                routeEdgeId = cursor.getInt(routeEdgeId);
                prevNodeId = cursor.getInt(prevNodeId);
                nextNodeId = cursor.getInt(nextNodeId);
                lat = cursor.getDouble(latId);
                lon = cursor.getDouble(lonId);
                transitionalType = cursor.getString(transitionType);
                transitionRadius = cursor.getDouble(transitionRadiusId);

                //attribute_value can be null!
                if (cursor.isNull(floorValueId)) {
                    // A missing floor is passed as null rather than 0, so callers can tell it
                    // apart from floor 0.
                    edgepathArguments[counter] = new EdgepathArgument(
                            nodeId, routeEdgeId, prevNodeId, nextNodeId, lat, lon, null, transitionalType, transitionRadius
                    );
                } else {
                    floorId = cursor.getInt(floorValueId);
                    edgepathArguments[counter] = new EdgepathArgument(
                            nodeId, routeEdgeId, prevNodeId, nextNodeId, lat, lon, floorId, transitionalType, transitionRadius
                    );
                }

                counter++;
            }
        }
        cursor.close();

        // Arrays.asList gives a fixed-size list backed by the array.
        return Arrays.asList(edgepathArguments);
    }


    /**
     * Get the floor id of a single parameter tag.
     *
     * @param tagId The tag to get the floor id from
     * @return Floor id if present, otherwise 0
     */
    @Nullable
    @Override
    public Integer getFloorFromTag(@Nullable String tagId) {
        // Delegates to queryFloorAttribute. That method returns 0, not null, when the tag has no
        // floor attribute.
        return queryFloorAttribute(tagId);
    }


    /**
     * Query a node for coordinates.
     *
     * @param nodeId The id of the node to query.
     * @return The Coordinates of this node.
     */
    @NonNull
    @Override
    public Coordinates getLatLongFromNode(int nodeId) {
        synchronized (this) {
            if (this.database == null || !this.database.isOpen()) {
                logger.error("sqliteConnection MUST be opened here!");
            }

            String[] columns = {"lat", "lon"};
            // Filters on node_id alone, without a building id. If several rows match, the first
            // one is used.
            String selection = "node_id = ?";
            String[] selectionArgs = {
                    Integer.valueOf(nodeId).toString()
            };

            Cursor cursor = null;
            cursor = this.database.query(
                    nodesTable,
                    columns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            LatLong result = null;
            if (cursor.getCount() > 0) {
                double lat, lon;

                // Moves to the first matching row, since getCount above already showed that a row
                // exists.
                cursor.moveToFirst();

                lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
                lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));

                result = new LatLong(lat, lon);
            }
            cursor.close();
            return new Coordinate(result.latitude, result.longitude);
        }
    }


    /**
     * Query the node of a tag
     * @param tagName The tag to get the node
     * @return RouteNode from a tag
     */
    @Override
    public RouteNode getNode(@NonNull String tagName) {
        // Joins node, tag and tag details to get the node id, coordinates, tag id and floor for
        // the tag. @tid is a named SQLite parameter, and as the only parameter it takes the single
        // bound argument, tagName.
        String statement = "SELECT n.node_id, n.lat, n.lon, td.id, td.floor FROM "
                + Tables.Node.INSTANCE.getTableName()
                + " AS n JOIN " + Tables.Tag.INSTANCE.getTableName()
                + " AS t ON (n.node_id = t.node_id)"
                + " JOIN " + Tables.Tag.Details.INSTANCE.getTableName()
                + " AS td ON (t.id = td.id)"
                + " WHERE td.id = @tid AND td.building_id = n.building_id LIMIT 1;";

        Databases simpleDatabase = new Databases(this.database);
        net.sqlcipher.Cursor rawCursor = simpleDatabase.rawQuery(
                statement,
                new String[] {
                        tagName
                }
        );
        Cursors queried = new Cursors(rawCursor);

        RouteNode node = null;
        if (queried.moveToNext()) {
            // When the row has no usable coordinates, the node is placed at 0, 0 instead.
            Coordinates coordinate = queried.tryCoordinate("lat", "lon", false, false, null);

            if (coordinate == null) {
                coordinate = new Coordinate(0.0, 0.0);
            }

            // The row supplies only the node id, coordinate, floor and tag id. Every other field
            // gets a fixed default.
            node = new RouteNode(
                    queried.getInt("node_id", false, false),
                    null,
                    null,
                    null,
                    coordinate,
                    Integer.valueOf(queried.getInt("floor", false, false)),
                    null,
                    0.0,
                    queried.getString("id", false, false),
                    false,
                    Double.NaN,
                    Double.NaN,
                    null,
                    false,
                    false,
                    false
            );
        }
        rawCursor.close();

        // Returns null when no node carries the tag.
        return node;
    }


    /**
     * This function searches for the nearest node-object from a location within the result-set and
     * returns it.
     *
     * @param location   The Location object that should be directed to the nearest node-object.
     * @param buildingId The building-id of the database-schema.
     * @return The query result
     */
    @NonNull
    @Override
    public synchronized List<String> getNodeFromLocation(@NonNull Locations location, int buildingId) {
        // Widened to Long to match the signature of findTagOnFloor.
        final Long buildingIdL = (long) buildingId;
        LatLong latlong = new LatLong(location.getLatitude(), location.getLongitude());

        if (this.database == null || !this.database.isOpen()) {
            logger.error("sqliteConnection MUST be opened here!");
        }

        Cursor cursor = null;
        // Lists every node of the building in ascending distance from the location. ORDER BY sorts
        // ascending by default.
        String query = "SELECT n.node_id, distance(n.lat, n.lon, ?, ?) AS distance FROM nodes AS n WHERE n.building_id = ? ORDER BY distance";
        String args[] = {
                String.valueOf(latlong.latitude),
                String.valueOf(latlong.longitude),
                buildingIdL.toString()
        };

        cursor = this.database.rawQuery(query, args);

        String[] result = new String[0];

        try {
            if (cursor.getCount() > 0) {
                // Tries nodes from nearest to farthest and searches from each one for a tag on the
                // location's floor. The first success ends the loop.
                while (cursor.moveToNext()) {
                    // A fresh list for each candidate lets a node reached in an earlier
                    // candidate's walk be walked again. The method is synchronized, so another
                    // call cannot swap this list in the middle of a walk.
                    this.visitedNodeIds = new ArrayList<>(100);
                    Integer nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("node_id"));
                    String tag = findTagOnFloor(nodeId, location.getFloor(), buildingIdL);
                    if (tag != null) {
                        // The result is a two-element list of node id and tag. Example: if nearest
                        // node 12 finds nothing and node 9 reaches tag T, the result is [9, T]. If
                        // no node succeeds, the list is empty.
                        result = new String[] {
                                nodeId.toString(),
                                tag
                        };
                        break;
                    }
                }
            }
        } finally {
            cursor.close();
        }

        return Arrays.asList(result);
    }


    /**
     * Get the id of the node a tag belongs to.
     *
     * @param tagName    The tag to find the node
     * @param buildingId The building id
     * @return will return the id of the node
     */
    @Override
    public int getNodeIdFromNodes(@Nullable String tagName, int buildingId) {
        synchronized (this) {
            if (this.database == null || !this.database.isOpen()) {
                logger.error("sqliteConnection MUST be opened here!");
            }
            // Stays 0 when no tag with this id exists in the building.
            int result = 0;

            String[] columns = {"node_id"};

            // Looks up the tag table by tag id and building. Only the first match is read.
            String whereClause = "id = ?"
                    + " AND building_id = ?";

            String[] whereArgs = {
                    tagName,
                    Long.valueOf(buildingId).toString()
            };

            Cursor cursor;
            cursor = this.database.query(
                    "tag",
                    columns,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("node_id"));
            }

            cursor.close();
            return result;
        }
    }


    /**
     * Returns the id of the first tag on the node in the building, or null if there is none.
     * findTagOnFloor uses it to decide whether a node ends its walk.
     */
    public synchronized String getTagFromNodeId (Integer nodeId, Long buildingId) {
        if (this.database == null || !this.database.isOpen()) {
            logger.error("sqliteConnection MUST be opened here!");
        }

        Cursor cursor = null;
        String[] columns = {"id"};
        String selection = "node_id = ? AND building_id = ?";
        String[] selectionArgs = {
                nodeId.toString(),
                buildingId.toString()
        };

        cursor = this.database.query(
                "tag",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        String tag = null;

        if (cursor.moveToFirst()) {
            tag = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        }

        cursor.close();
        return tag;
    }


    /**
     * This method imitates a procedure in the database, which searches for the nearest point on a line.
     *
     * @param nodeId     nodeId of the current position.
     * @param buildingId buildingId of database-schema.
     * @param location   The Location object that should be directed to the nearest node-object.
     * @param distance   The distance of the given location.
     * @return The nearest location found on the segments of the node, or the given location if none is nearer.
     */
    @NonNull
    @Override
    public DistancedLocation optimizedLocationWithNodeId(int nodeId, int buildingId, @NonNull Coordinates location, double distance) {
        // The argument order matches the placeholders: node id first, then building id.
        String args[] = {
                String.valueOf(nodeId),
                String.valueOf(buildingId)
        };

        // Each result row is a segment from the node to one of its route neighbours. The OR join
        // can give two rows per routes row, one for the next node and one for the previous.
        // Neighbours equal to the node itself or 0 are left out.
        String query = "SELECT n_start.lat AS lat1, n_start.lon AS lon1, n_dest.lat AS lat2, n_dest.lon AS lon2"
                + " FROM routes AS r"
                + " JOIN nodes AS n_dest ON (((n_dest.node_id = r.nextnode_id AND r.nextnode_id != r.node_id AND r.nextnode_id != 0) OR (n_dest.node_id = r.prevnode_id AND r.prevnode_id != r.node_id AND r.prevnode_id != 0)) AND n_dest.building_id = r.building_id)"
                + " JOIN nodes AS n_start ON (n_start.node_id = r.node_id AND n_start.building_id = r.building_id)"
                + " WHERE r.node_id = ? AND r.building_id = ?";

        // Starts from the given location and distance, so a segment point replaces it only if it
        // is closer.
        DistancedLocation resultLocation = new DistancedLocation(location.getLatitude(), location.getLongitude(), distance);

        Cursor cursor = this.database.rawQuery(query, args);

        try {
            if (cursor.getCount() > 0) {
                double lat1, lon1, lat2, lon2;
                while (cursor.moveToNext()) {
                    lat1 = cursor.getDouble(cursor.getColumnIndexOrThrow("lat1"));
                    lon1 = cursor.getDouble(cursor.getColumnIndexOrThrow("lon1"));
                    lat2 = cursor.getDouble(cursor.getColumnIndexOrThrow("lat2"));
                    lon2 = cursor.getDouble(cursor.getColumnIndexOrThrow("lon2"));

                    LatLong p1 = new LatLong(lat1, lon1);
                    LatLong p2 = new LatLong(lat2, lon2);
                    LatLong pu = new LatLong(location.getLatitude(), location.getLongitude());

                    // Projects the position onto the segment between the node and this neighbour.
                    LatLong pp = LatLongUtils.nearestPointOnSegment(p1, p2, pu);

                    double lastDistance = resultLocation.getDistance();
                    double currentDistance = LatLongUtils.distance(pp, pu);

                    // lastDistance equals the current result distance, so this test holds only
                    // when the new point is strictly closer. Example: with a starting distance of
                    // 5.0, a point at 3.2 replaces the result, and a later point at 4.0 does not.
                    if (Math.min(lastDistance, currentDistance) < resultLocation.getDistance()) {
                        //still need to create a second location, because we need to use its lat / long
                        resultLocation = new DistancedLocation(pp.latitude, pp.longitude, Math.min(lastDistance, currentDistance));
                    }
                }
            }
        } finally {
            cursor.close();
        }

        return resultLocation;
    }


    /**
     * Query the arguments of an edge based on the id.
     *
     * @param edgeId     The id of the edge to query.
     * @param buildingId The building id to work on.
     * @return Array with all the arguments, or null if there are none.
     */
    public synchronized com.dratetro.app.android.dratetro.core.routing.EdgepathArgument[] getEdgepathArguments(Integer edgeId, Long buildingId) {
        // This overload returns the app's own EdgepathArgument array. It gives null, not an empty
        // array, when the edge has no rows.
        if (this.database == null || !this.database.isOpen()) {
            logger.error("sqliteConnection MUST be opened here!");
        }

        com.dratetro.app.android.dratetro.core.routing.EdgepathArgument[] edgepathArguments = null;

        String query = "SELECT r.node_id, r.edge_id, r.prevnode_id, r.nextnode_id, n.lat AS lat, n.lon AS lon, tha.attribute_value AS attr, tha2.attribute_value AS type, tha3.attribute_value AS transitionRadius FROM routes AS r INNER JOIN nodes AS n ON (r.node_id = n.node_id AND r.building_id = n.building_id) LEFT OUTER JOIN tag AS t ON (t.node_id = n.node_id AND t.building_id = n.building_id) LEFT OUTER JOIN tag_has_attributes AS tha ON (tha.tag_id = t.id AND tha.attribute_name = 'floor') LEFT OUTER JOIN tag_has_attributes AS tha2 ON (tha2.tag_id = t.id AND tha2.attribute_name = 'transitionType') LEFT OUTER JOIN tag_has_attributes AS tha3 ON (tha3.tag_id = t.id AND tha3.attribute_name = 'transitionRadius') WHERE r.edge_id = ? AND r.building_id = ?" +
                "ORDER BY t.id";
        String[] selectionArgs = {
                edgeId.toString(),
                buildingId.toString()
        };

        Cursor cursor = this.database.rawQuery(query, selectionArgs);

        if (cursor.getCount() > 0) {
            edgepathArguments = new com.dratetro.app.android.dratetro.core.routing.EdgepathArgument[cursor.getCount()];

            int counter = 0;
            // Column indexes are looked up again on every row and passed straight into the
            // constructors.
            int nodeIdIndex, edgeIdIndex, prevNodeIdIndex, nextNodeIdIndex, latId, lonId, floorValueId, transitionTypeId, transitionRadiusId;
            while (cursor.moveToNext()) {
                nodeIdIndex = cursor.getColumnIndexOrThrow("node_id");
                edgeIdIndex = cursor.getColumnIndexOrThrow("edge_id");
                prevNodeIdIndex = cursor.getColumnIndexOrThrow("prevnode_id");
                nextNodeIdIndex = cursor.getColumnIndexOrThrow("nextnode_id");
                latId = cursor.getColumnIndexOrThrow("lat");
                lonId = cursor.getColumnIndexOrThrow("lon");
                floorValueId = cursor.getColumnIndexOrThrow("attr");
                transitionTypeId = cursor.getColumnIndexOrThrow("type");
                transitionRadiusId = cursor.getColumnIndexOrThrow("transitionRadius");

                //attribute_value can be null!
                if (cursor.isNull(floorValueId)) {
                    // transitionRadius is read as a float here, while the List overload reads it
                    // as a double.
                    edgepathArguments[counter] = new com.dratetro.app.android.dratetro.core.routing.EdgepathArgument(
                            cursor.getInt(nodeIdIndex), cursor.getInt(edgeIdIndex), cursor.getInt(prevNodeIdIndex),
                            cursor.getInt(nextNodeIdIndex), cursor.getDouble(latId), cursor.getDouble(lonId),
                            null, cursor.getString(transitionTypeId), cursor.getFloat(transitionRadiusId)
                    );
                } else {
                    edgepathArguments[counter] = new com.dratetro.app.android.dratetro.core.routing.EdgepathArgument(
                            cursor.getInt(nodeIdIndex), cursor.getInt(edgeIdIndex), cursor.getInt(prevNodeIdIndex),
                            cursor.getInt(nextNodeIdIndex), cursor.getDouble(latId), cursor.getDouble(lonId),
                            cursor.getInt(floorValueId), cursor.getString(transitionTypeId), cursor.getFloat(transitionRadiusId)
                    );
                }

                counter++;
            }
        }
        cursor.close();

        return edgepathArguments;
    }
}
