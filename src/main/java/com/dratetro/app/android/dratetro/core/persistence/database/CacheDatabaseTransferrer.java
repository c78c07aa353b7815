package com.dratetro.app.android.dratetro.core.persistence.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.IDratetroManager;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.Broadcast;
import com.dratetro.app.android.dratetro.core.helper.PointD;
import com.dratetro.app.android.dratetro.core.helper.RegionPolygon;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the rows that belong to one building from sourceDatabase into targetDatabase, optionally
 * creating the target tables first, then adds tag regions and sends the update broadcast.
 * buildingId must be set through setBuildingID or executeTransfer before run().
 */
public class CacheDatabaseTransferrer {

    private final static Logger logger = LoggerFactory.getLogger(CacheDatabaseTransferrer.class);
    /**
     * When false, writeCacheMetadata writes nothing.
     */
    private boolean updateMetadata = true;
    private final Context context;
    private long buildingId;
    private SQLiteDatabase sourceDatabase;
    private SQLiteDatabase targetDatabase;
    private boolean exportStructure;
    private String currentBuildingTag = "";
    private ArrayList<String> collectedIds;
    /**
     * Shared by every exportTableSchema call and cleared at its start, so schema export is not
     * reentrant.
     */
    private StringBuilder sqlBuilder = new StringBuilder();
    /**
     * While non-null, every building_id column outside the building table is written with this
     * value instead of the source value.
     */
    private String buildingIdOverride = null;
    private Long parentBuildingId = null;

    /**
     * Leaves exportStructure false, so the target tables must already exist. Only the source is
     * checked for null.
     */
    public CacheDatabaseTransferrer(Context context, SQLiteDatabase sourceDatabase, SQLiteDatabase targetDatabase) {
        this.context = context;
        this.sourceDatabase = Preconditions.checkNotNull(sourceDatabase, "Source database must no be null");
        this.targetDatabase = targetDatabase;
        this.collectedIds = new ArrayList<String>();
    }

    /**
     * once decides whether table schemas and indices are created before copying.
     * updateExistingDatabase decides whether cache_metadata is written. No null check is done
     * here.
     */
    public CacheDatabaseTransferrer(Context context, SQLiteDatabase sourceDatabase, SQLiteDatabase targetDatabase, boolean once, boolean updateExistingDatabase) {
        this.context = context;
        this.sourceDatabase = sourceDatabase;
        this.targetDatabase = targetDatabase;
        this.exportStructure = once;
        this.updateMetadata = updateExistingDatabase;
        this.collectedIds = new ArrayList<>();
    }

    public void setBuildingID(long building) {
        this.buildingId = building;
    }


    /**
     * Tag points and region vertices both get +90 on lat and +180 on lon, so the hit test compares
     * values in the same shifted range. For example, lat -33.9, lon 151.2 becomes (56.1, 331.2).
     * Changing the offset in only one place breaks every match.
     */
    private void populateTagRegions() {
        // Here we gather all tags and all regions of a building and make polyData out of them.
        // Then we execute an hitTest and add rows into the tag_in_region table.
        targetDatabase.execSQL("CREATE TABLE IF NOT EXISTS tag_in_region (tag_id INT, region_id INT, PRIMARY KEY (tag_id, region_id))");

        // The join on both node_id and building_id drops tags whose node is missing or belongs to
        // another building.
        Cursor tagCursor = targetDatabase.rawQuery("SELECT tag.id, lat, lon FROM tag " +
                "JOIN nodes ON (nodes.node_id = tag.node_id AND nodes.building_id = tag.building_id) " +
                "WHERE tag.building_id = ?", new String[]{Long.toString(buildingId)});
        if (tagCursor != null) {

            try {
                if (tagCursor.moveToFirst()) {
                    // Regions are loaded once per call, and only when the building has at least
                    // one tag.
                    List<RegionPolygon> regionPolygons = loadRegionPolygons();
                    do {
                        // Todo: check if we can get it somehow faster through SQLite or Java Magic.
                        PointD point = new PointD(
                                tagCursor.getDouble(tagCursor.getColumnIndexOrThrow("lat")) + 90,
                                tagCursor.getDouble(tagCursor.getColumnIndexOrThrow("lon")) + 180);
                        String tagId = tagCursor.getString(tagCursor.getColumnIndexOrThrow("id"));
                        for (RegionPolygon polygon : regionPolygons) {
                            if (Utils.hitTestPolygon(polygon, point)) {
                                // The (tag_id, region_id) key plus INSERT OR REPLACE keeps reruns
                                // from adding duplicate rows. A tag inside several regions gets
                                // one row per region.
                                targetDatabase.execSQL("INSERT OR REPLACE INTO tag_in_region (tag_id, region_id) VALUES ('" + tagId + "', " + polygon.getId() + ")");
                            }
                        }
                    } while (tagCursor.moveToNext() != false);
                }
            } finally {
                tagCursor.close();
            }
        }
    }

    /**
     * Execute statement without parameters - perfect to "just" execute statements without much overhead.
     *
     * @param statementText Statement to be compiled and executed.
     */
    private void executeStatement(String statementText) {
        // Returns on empty text, so a builder that collected nothing is never compiled.
        if (!statementText.isEmpty() == false) return;
        targetDatabase.compileStatement(statementText).execute();
    }

    private void exportTable(String tableName) {
        exportTableSchema(tableName, null);
    }

    /**
     * Exports the schema and the indices of a table to the cache database.
     */
    private void exportTableSchema(String tableName, String[] uniqueKey) {
        // NullPointer check
        List<String> indexUnique = null;
        // Columns named in uniqueKey get a UNIQUE constraint in addition to the ones table_info
        // reports; null means none.
        if (uniqueKey != null) {
            indexUnique = Arrays.asList(uniqueKey);
        }
        // A table absent from the source returns no rows, so nothing is created for it.
        Cursor cursor = sourceDatabase.rawQuery("PRAGMA table_info([" + tableName + "])", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        boolean primarykey = false;
        // Each primary key column appends "name, ", and the last ", " is cut below. For example,
        // pk columns a and b give ",\n PRIMARY KEY (a, b)".
        String indexQuery = ",\n PRIMARY KEY (";
        // iterate over our source table and create the new table accordingly
        sqlBuilder.setLength(0);
        // IF NOT EXISTS leaves an existing target table unchanged, even when its columns differ
        // from the source.
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (\n");
        for (;;) {
            String type = mapColumnType(cursor.getString(cursor.getColumnIndex("type")));
            String column_name = cursor.getString(cursor.getColumnIndex("name"));
            String indextype = cursor.getString(cursor.getColumnIndex("pk"));
            sqlBuilder.append(column_name).append(" ").append(type);
            if (!indextype.equals("0")) {
                // collect the primary key columns, set a flag for it
                indexQuery += column_name + ", ";
                primarykey = true;
            } else if (indextype.equals("UNIQUE") || (indexUnique != null && indexUnique.contains(column_name)))
                sqlBuilder.append(" UNIQUE ");
            // The separator goes only between columns, so the last one is followed directly by the
            // PRIMARY KEY clause or the closing parenthesis.
            if (cursor.getPosition() < cursor.getCount() - 1) sqlBuilder.append(",\n");
            if (!cursor.moveToNext()) break;
        }

        // Remove the trailing separator and close the primary key clause if applicable
        if (primarykey) {
            indexQuery = indexQuery.substring(0, indexQuery.length() - 2);
            indexQuery += ")";
            sqlBuilder.append(indexQuery);
        }
        sqlBuilder.append(");");


        cursor.close();
        // execute the statement to create the table
        executeStatement(sqlBuilder.toString());

        // now we add the indices to the new table
        cursor = sourceDatabase.rawQuery("PRAGMA index_list(" + tableName + ")", null);

        if (cursor.moveToFirst()) {
            sqlBuilder.setLength(0);

            while (true) {
                String indexName = cursor.getString(cursor.getColumnIndex("name"));
                Cursor cursor2 = sourceDatabase.rawQuery("PRAGMA index_info(" + indexName + ")", null);
                // ignore automatic sqlite indexes (but might not be reliable if indices are editable by
                // the user, then we might not be able to create them!)
                if (indexName.contains("sqlite_autoindex") || !cursor2.moveToFirst()) {
                    cursor2.close();
                    if (!cursor.moveToNext()) break;
                    continue;
                }
                // Every column reported by index_info is used, in the reported order.
                String columnName = cursor2.getString(cursor2.getColumnIndex("name"));
                while (cursor2.moveToNext()) {
                    columnName += ", " + cursor2.getString(cursor2.getColumnIndex("name"));
                }
                // if the index is unique
                if (cursor.getInt(cursor.getColumnIndex("unique")) > 0) {
                    sqlBuilder.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
                } else {
                    sqlBuilder.append("CREATE INDEX IF NOT EXISTS ");
                }
                sqlBuilder.append(indexName).append(" ON ").append(tableName).append("(").append(columnName).append(");\n\n");
                executeStatement(sqlBuilder.toString());
                sqlBuilder.setLength(0);
                cursor2.close();
                if (!cursor.moveToNext()) break;
            }
            // execute all the indizes
            executeStatement(sqlBuilder.toString());
        }
        cursor.close();
    }

    /**
     * Rows come ordered by region id and then vertex ord, so each region's vertices are contiguous
     * and in outline order. Coordinates get the same +90/+180 shift as the tags in
     * populateTagRegions. No matching rows give an empty list.
     */
    private List<RegionPolygon> loadRegionPolygons() {
        List<RegionPolygon> polygons = new ArrayList<RegionPolygon>();
        Cursor cursor = targetDatabase.rawQuery("SELECT r.id, " +
                "rhv.lat, rhv.lon " +
                "FROM building_has_region as bhr " +
                "INNER JOIN region AS r ON (r.id = bhr.region_id) " +
                "INNER JOIN region_has_vertices AS rhv ON (r.id = rhv.region_id) " +
                "WHERE bhr.building_id = ? " +
                "ORDER BY r.id ASC, rhv.ord ASC", new String[]{Long.toString(buildingId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ArrayList<PointD> polyData = new ArrayList<>();
                    long currentId = -1;
                    do {
                        long regionID = cursor.getLong(cursor.getColumnIndexOrThrow("id"));

                        if (regionID != currentId && !cursor.isFirst() && !cursor.isLast()) {
                            polygons.add(new RegionPolygon(currentId, polyData));
                            polyData = new ArrayList<>();
                        }
                        polyData.add(new PointD(
                                cursor.getDouble(cursor.getColumnIndexOrThrow("lat")) + 90,
                                cursor.getDouble(cursor.getColumnIndexOrThrow("lon")) + 180));
                        currentId = regionID;

                        // No later row changes the id after the last one, so the final polygon is
                        // added here.
                        if (cursor.isLast()) {
                            // add the last polygon.
                            polygons.add(new RegionPolygon(currentId, polyData));
                        }
                    } while (cursor.moveToNext() != false);
                }
            } finally {
                cursor.close();
            }
        }
        return polygons;
    }


    public void addViews() {
        addViews(true);
    }

    /**
     * Only IllegalStateException is caught. A false fetchRegionData leaves tag_in_region
     * untouched.
     */
    public void addViews(boolean fetchRegionData) {
        try {
            targetDatabase.execSQL("DROP TABLE IF EXISTS tagdetails;");

            if (fetchRegionData) {
                populateTagRegions();
            }

        } catch (IllegalStateException e) {
            // if interrupt occured between execSQL calls, catch the thrown exception
            // to prevent crash and log the interrupt
            logger.error("Error while adding Views in CDT, maybe Thread got interrupted.");
        }
    }

    /**
     * With a parent building, the override holds the child's id. For example, parent 7 exported
     * for child 12 writes building_id 12 into its rows, while the building table keeps id 7.
     */
    private String resolveColumnValue(String tableName, String column_name, String row_value) {
        if (buildingIdOverride != null && column_name.equals("building_id") && tableName.equals("building") == false) {
            return buildingIdOverride;
        }
        if (buildingIdOverride != null && column_name.equals("id") && tableName.equals("building") == true) {
            // the building's own id is kept
        }

        return row_value;
    }

    /**
     * Case-sensitive prefix match on the source type name. "int(11)" gives int, while "INTEGER" or
     * an empty type name falls through to text. Non-integer numeric types map to text.
     */
    private String mapColumnType(String columnType) {
        if (columnType.startsWith("int"))
            return "int";
        if (columnType.startsWith("varchar"))
            return "text";
        if (columnType.startsWith("double"))
            return "text";
        if (columnType.startsWith("mediumblob"))
            return "blob";
        if (columnType.startsWith("text"))
            return "text";
        if (columnType.startsWith("decimal"))
            return "text";
        if (columnType.startsWith("float"))
            return "text";
        if (columnType.startsWith("real"))
            return "text";
        if (columnType.startsWith("binary"))
            return "blob";
        if (columnType.startsWith("tinyint"))
            return "int";
        if (columnType.startsWith("mediumint"))
            return "int";
        if (columnType.startsWith("bigint"))
            return "int";
        if (columnType.startsWith("blob"))
            return "blob";
        if (columnType.startsWith("longblob"))
            return "blob";
        if (columnType.startsWith("tinyblob"))
            return "blob";

        // every other type is stored as text
        return "text";
    }

    // drops the search table (FTS - Full Text Search); the thread that would rebuild it is not started
    public void createFTSTable() {
        targetDatabase.execSQL("DROP TABLE IF EXISTS tag_searching;");
        new Thread(() -> {
            buildSearchIndex();
        });
    }

    /**
     * Uses fts5 with porter stemming over unicode61. The tokenchars option keeps '.', ',', '_' and
     * '-' inside tokens, so "a-1.2" stays one token. Rows are added for tags first, then room
     * content, then keywords.
     */
    private void buildSearchIndex() {
        try {
            targetDatabase.execSQL("CREATE VIRTUAL TABLE tag_searching USING fts5(tag_id , displayname, description, keyword, lat, lon, floor, tokenize = \"porter unicode61 remove_diacritics 2 tokenchars '.,_-'\");");
            // Each insert catches its own SQLiteException, so a failing one does not stop the
            // others.
            insertTagSearchRows();
            insertRoomSearchRows();
            insertKeywordSearchRows();
        } catch (SQLException e) {
            // without fts5 support the search table is not built
            logger.error("Could not build the search table", e);
        }
    }

    /**
     * One row per tag of the building, without a keyword.
     */
    private void insertTagSearchRows() {
        // create index for every Tag (column _id corresponds to the TagID in FTS table)
        try {
            targetDatabase.execSQL(
                    "INSERT INTO tag_searching ('tag_id', 'displayname', 'description', 'lat', 'lon', 'floor') " +
                            "SELECT _id AS tag_id, displayname, description, lat, lon, floor " +
                            "FROM tagdetails " +
                            "WHERE building_id = @bid;", new String[]{String.valueOf(buildingId)});
        } catch (SQLiteException e) {
            logger.error("Could not add tag rows to the search table", e);
        }
    }

    /**
     * One row per tag and keyword pair; tags without keywords add nothing here.
     */
    private void insertKeywordSearchRows() {
        // create index with the amount of keywords as rows for one tag
        try {
            targetDatabase.execSQL(
                    "INSERT INTO tag_searching('tag_id', 'displayname', 'description', 'keyword', 'lat', 'lon', 'floor') " +
                            "SELECT t._id AS tag_id, t.displayname, t.description, k.keyword, t.lat, t.lon, t.floor " +
                            "FROM tagdetails AS t " +
                            "INNER JOIN tag_has_keyword AS thk ON (thk.tag_id = t._id) " +
                            "INNER JOIN keywords AS k ON (thk.keyword_id = k.id) " +
                            "WHERE building_id = @bid;", new String[]{String.valueOf(buildingId)});
        } catch (SQLiteException e) {
            logger.error("Could not add keyword rows to the search table", e);
        }
    }

    /**
     * Room content goes into the description column, one row per content entry of each room linked
     * to the tag.
     */
    private void insertRoomSearchRows() {
        // create index for the content of a room (one row per content entry of the room)
        try {
            targetDatabase.execSQL(
                    "INSERT INTO tag_searching('tag_id', 'displayname', 'description', 'lat', 'lon', 'floor') " +
                            "SELECT t._id AS tag_id, t.displayname, rhc.content, t.lat, t.lon, t.floor " +
                            "FROM tagdetails AS t " +
                            "INNER JOIN tag_has_room AS thr ON (thr.tag_id = t._id) " +
                            "INNER JOIN room_has_content AS rhc ON (thr.room_id = rhc.room_id) " +
                            "WHERE building_id = @bid;", new String[]{String.valueOf(buildingId)});
        } catch (SQLiteException e) {
            logger.error("Could not add room rows to the search table", e);
        }
    }

    /**
     * Retrieves the building_id of the parentbuilding (if any)
     *
     * @param buildingId id of the chosen building
     * @return null if no parentbuilding is found
     */
    private Long findParentBuildingId(Long buildingId) {
        Cursor cursor = null;
        try {

            // LIMIT 1 means only one parent is considered. Any SQLiteException, such as a missing
            // table, is treated like having no parent.
            cursor = sourceDatabase.rawQuery("SELECT parentbuilding_id FROM building_has_parentbuilding WHERE building_id = ? LIMIT 1;", new String[]{buildingId.toString()});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex("parentbuilding_id"));
            } else {
                return null;
            }
        } catch (SQLiteException exception) {
            return null;
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the override for the building_id to change the '$oldId' to '$newId'
     */
    private void setBuildingIdOverride(String newId) {
        buildingIdOverride = newId;
    }

    /**
     * Copies all rows of given table in the database where the given WHERE statement is true and returns
     * the values of all the cells where the column names match the given column name as a list.
     *
     * @param rowName        Name of the table where the rows should be copied.
     * @param whereStatement A WHERE statement to match rows.
     * @param whereArgs      Arguments for the WHERE statement.
     * @param desiredColumn  Name of the column where the values of the cells should be added
     *                       to the list which is returned. Can be null.
     * @return A list of the found values for the given desiredColumn.
     */
    private List<String> copyRows(final String rowName, final String whereStatement, final String[] whereArgs, final String desiredColumn) {
        return copyRowsFiltered(rowName, whereStatement, whereArgs, desiredColumn, null);
    }

    /**
     * Builds one INSERT OR REPLACE ... SELECT ... UNION SELECT ... statement with inline literals
     * per batch. Every value is read as a string and quoted, so numbers arrive as text and rely on
     * the target column affinity. The returned values keep duplicates and hold "NULL" for null
     * cells.
     */
    private List<String> copyRowsFiltered(final String rowName, final String whereStatement, final String[] whereArgs, final String desiredColumn, final String groupBy) {
        StringBuilder builder = new StringBuilder();
        List<String> columnNames = null;
        int recordsCount;
        List<String> valuesOfColumn = new ArrayList<String>(250);

        // cancel, if db (which copies rows to) is not open anymore
        if (!targetDatabase.isOpen()) return valuesOfColumn;

        // table_info supplies the column names in table order, matching the column order of the
        // all-column query below. The names serve as aliases and as keys for resolveColumnValue.
        Cursor cursor = sourceDatabase.rawQuery("PRAGMA table_info([" + rowName + "])", null);
        if (cursor.moveToFirst()) {
            // Add all column names to a list
            columnNames = new ArrayList<String>(10);
            do {
                columnNames.add(cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
            cursor.close();
            // Null columns select every column. whereArgs fill the ? placeholders, and an empty
            // whereStatement selects every row.
            cursor = sourceDatabase.query(rowName, null, whereStatement, whereArgs, groupBy, null, null);

            if (cursor.moveToFirst()) {
                recordsCount = 0;
                builder.setLength(0);
                do {
                    recordsCount++;
                    if (recordsCount == 1) {
                        builder.append("INSERT OR REPLACE INTO ").append(rowName).append("\nSELECT ");
                    } else {
                        // UNION drops identical rows within one batch, and only the first SELECT
                        // needs aliases.
                        builder.append("UNION SELECT ");
                    }
                    int length = cursor.getColumnNames().length;
                    // add each parameter for the query.
                    for (int i = 0; i < length; i++) {
                        String columnName = cursor.getColumnNames()[i];
                        String rowValue = cursor.getString(cursor.getColumnIndex(columnName));
                        rowValue = resolveColumnValue(rowName, columnNames.get(i), rowValue);
                        if (recordsCount == 1) {
                            if (rowValue == null) {
                                builder.append("NULL AS '").append(columnNames.get(i)).append("'");
                            } else {
                                // Single quotes are doubled, so it's becomes 'it''s'.
                                builder.append("'").append(rowValue.replace("'", "''")).append("'").append(" AS '").append(columnNames.get(i)).append("'");
                            }
                        } else {
                            if (rowValue == null) {
                                builder.append("NULL");
                            } else {
                                builder.append("'").append(rowValue.replace("'", "''")).append("'");
                            }
                        }
                        if (i < length - 1) {
                            builder.append(",");
                        }
                        // build the return list
                        if (desiredColumn != null && desiredColumn.equals(columnName)) {
                            if (rowValue == null) {
                                valuesOfColumn.add("NULL");
                            } else {
                                valuesOfColumn.add(rowValue);
                            }
                        }
                    }
                    // 500 matches SQLite's default limit on terms in one compound SELECT, so 1200
                    // rows run as batches of 500, 500 and 200. When the count is a multiple of
                    // 500, the final builder is empty and executeStatement skips it.
                    if (recordsCount == 500) {
                        executeStatement(builder.toString());
                        builder.setLength(0);
                        recordsCount = 0;
                    } else {
                        builder.append("\n");
                    }
                } while (cursor.moveToNext());
                // execute the statement
                executeStatement(builder.toString());
            }
        }
        cursor.close();
        return valuesOfColumn;
    }

    /**
     * Removes the building_id override.
     */
    private void clearBuildingIdOverride() {
        buildingIdOverride = null;
    }

    /**
     * Writes the access time of the given building into cache_metadata and sets
     * creation and update times that are still unset.
     */
    private void writeCacheMetadata(Long building) {
        // These writes go to sourceDatabase, not the target. The update refreshes access_time of
        // an existing row; the insert adds the row when none exists, and CONFLICT_IGNORE keeps a
        // constraint clash from failing. access_time is local-time text, while creation and update
        // times are epoch seconds.
        if (updateMetadata) {
            ContentValues values = new ContentValues();
            values.put("building_id", building);

            values.put("access_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            String[] set_statement = {"" + building};
            sourceDatabase.updateWithOnConflict("cache_metadata", values, "building_id=?", set_statement, SQLiteDatabase.CONFLICT_IGNORE);
            sourceDatabase.insertWithOnConflict("cache_metadata", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            values.clear();

            // creation and update time are only set where they are still 0
            long currentTime = System.currentTimeMillis() / 1000;
            values.put("creation_time", currentTime);
            // Matches every row whose value is 0, not only this building's.
            sourceDatabase.updateWithOnConflict("cache_metadata", values, "creation_time = 0", null, SQLiteDatabase.CONFLICT_IGNORE);
            values.clear();
            values.put("update_time", currentTime);
            sourceDatabase.updateWithOnConflict("cache_metadata", values, "update_time = 0", null, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * This is the core method that transfers data.
     *
     * @param building id of the building to transfer
     */
    private void exportBuildingData(Long building) throws IOException, GeneralSecurityException {
        // All writes run in one target transaction. Any exception rolls back the whole building
        // (no setTransactionSuccessful) and goes on to run() as an IOException.
        try {
            List<String> copiedRowsAddress, copiedRowsCategory, copiedRowsTag;
            long startTime;
            targetDatabase.beginTransaction();

            // Schemas must exist before rows are copied, since copyRows only inserts into existing
            // tables.
            if (this.exportStructure) {
                startTime = System.currentTimeMillis();

                exportTable("address");
                exportTable("building");
                exportTable("building_has_category");
                exportTable("building_has_tag");
                exportTable("building_has_map");
                exportTable("room_has_settings");
                exportTable("cache_stored_tags");

                exportTable("categories");

                //accesspoints
                exportTable("building_has_ap");
                //keywords
                exportTable("building_has_keyword");
                //room und corner tabellen
                exportTable("building_has_room");
                // The extra UNIQUE on id lets INSERT OR REPLACE collapse keywords reached through
                // several paths into one row.
                String[] keywordsUnique = new String[]{"id"};
                exportTableSchema("keywords", keywordsUnique);
                exportTable("room");
                exportTable("room_has_keyword");
                exportTable("room_has_corners");
                //nodes & navigation mesh
                exportTable("nodes");
                exportTable("edges");
                exportTable("edge_connections");
                exportTable("routes");
                //export tag & tag relations
                exportTable("tag");
                exportTable("tag_has_attributes");
                exportTable("tag_has_keyword");
                exportTable("tag_has_quicksearch");
                exportTable("tag_has_room");

                exportTable("edge_has_flavor");
                exportTable("routing_flavors");

                //region
                exportTable("building_has_region");
                exportTable("region");
                exportTable("region_has_vertices");

                logger.debug("Export SQL-Structure took " + (System.currentTimeMillis() - startTime));
            }

            startTime = System.currentTimeMillis();

            // copy all the data for the given building id
            copiedRowsAddress = copyRows("building", "id=?", new String[]{"" + building}, "address_id");
            for (int i = 0; i < copiedRowsAddress.size(); i++) {
                copyRows("address", "id=?", new String[]{copiedRowsAddress.get(i)}, null);
            }

            //accesspoints
            copyRows("building_has_ap", "building_id = ?", new String[]{"" + building}, null);

            copiedRowsCategory = copyRows("building_has_category", "building_id=?", new String[]{"" + building}, "category_id");
            for (int i = 0; i < copiedRowsCategory.size(); i++) {
                copyRows("categories", "category_id=?", new String[]{copiedRowsCategory.get(i)}, null);
            }
            copyRows("building_has_tag", "building_id=?", new String[]{"" + building}, null);
            copyRows("building_has_map", "building_id=?", new String[]{"" + building}, null);

            List<String> locations = copyRows("building_has_keyword", "building_id=?", new String[]{"" + building}, "keyword_id");
            List<String> keywordIds = null;
            for (String loc : locations) {
                // This second pass copies building_has_keyword rows of every building that shares
                // the keyword, not only this one.
                keywordIds = copyRows("building_has_keyword", "keyword_id=?", new String[]{loc}, "keyword_id");
                for (String keywordId : keywordIds) {
                    copyRows("keywords", "id=?", new String[]{keywordId}, null);
                }
            }

            List<String> rooms = copyRows("building_has_room", "building_id=?", new String[]{"" + building}, "room_id");
            List<String> roomKeywords;
            for (String roomID : rooms) {
                copyRows("room", "id=?", new String[]{roomID}, null);
                copyRows("room_has_corners", "room_id=?", new String[]{roomID}, null);
                copyRows("room_has_settings", "room_id=?", new String[]{roomID}, null);
                roomKeywords = copyRows("room_has_keyword", "room_id=?", new String[]{roomID}, "keyword_id");
                for (String keywordID : roomKeywords) {
                    copyRows("keywords", "id=?", new String[]{keywordID}, null);
                }
            }

            copyRows("nodes", "building_id=?", new String[]{"" + building}, null);
            // The subquery runs against the source tag table.
            copyRows("cache_stored_tags", "tag_id IN (SELECT id FROM tag WHERE building_id = ? )", new String[]{"" + building}, null);
            // An empty selection copies every routing_flavors row, independent of the building.
            copyRows("routing_flavors", "", new String[]{}, null);
            // The tag ids returned here drive the per-tag relation and keyword copies below.
            copiedRowsTag = copyRows("tag", "building_id=?", new String[]{"" + building}, "id");

            for (String tagId : copiedRowsTag) {
                copyRows("tag_has_attributes", "tag_id=?", new String[]{tagId}, null);
                copyRows("tag_has_room", "tag_id=?", new String[]{tagId}, null);
                copyRows("tag_has_quicksearch", "tag_id=?", new String[]{tagId}, null);

                List<String> tagKeywords = copyRows("tag_has_keyword", "tag_id=?", new String[]{tagId}, "keyword_id");
                for (String keywordID : tagKeywords) {
                    copyRows("keywords", "id=?", new String[]{keywordID}, null);
                }
            }

            List<String> regions = copyRows("building_has_region", "building_id=?", new String[]{"" + building}, "region_id");
            for (String regionId : regions) {
                copyRows("region", "id=?", new String[]{regionId}, null);
                copyRows("region_has_vertices", "region_id=?", new String[]{regionId}, null);
            }

            logger.debug("Export SQL-Data took " + (System.currentTimeMillis() - startTime));
            targetDatabase.setTransactionSuccessful();

        } catch (Exception ex) {
            throw new IOException("Error while transfering data to cache!", ex);
        } finally {
            targetDatabase.endTransaction();
        }
    }

    /**
     * Looks up the building of the given tag and selects it for the transfer.
     *
     * @param buildingXML id of a tag of the building
     */
    public void executeTransfer(String buildingXML) {
        // Only records the tag and the building id; run() does the copy. A tag not found in the
        // source leaves buildingId unchanged but still updates currentBuildingTag.
        currentBuildingTag = buildingXML;
        // Get the building for the buildingXML..
        Cursor buildingCursor = sourceDatabase.rawQuery("SELECT " +
                "building_id " +
                "FROM tag WHERE id=?", new String[]{buildingXML});
        if (buildingCursor != null) {
            if (buildingCursor.moveToNext() == false) {
                buildingCursor.close();
                return;
            }
            long buildingId = buildingCursor.getLong(0);
            buildingCursor.close();
            this.executeTransfer(buildingId);
        }
    }

    /**
     * Steady wrapper to execute transfer with an exception catcher and error logger.
     */
    public void run() {
        try {
            // catch if the building has a parentbuilding in here:
            parentBuildingId = findParentBuildingId(buildingId);
            if (parentBuildingId != null) {
                setBuildingIdOverride(Long.valueOf(buildingId).toString());
            }
            long startTime = System.currentTimeMillis();

            // set the metadata before starting
            this.writeCacheMetadata(buildingId);
            logger.trace("Now copying building: {}", buildingId);

            // copy the parent building's data first, with its building_id replaced
            if (buildingIdOverride != null) {
                writeCacheMetadata(parentBuildingId);
                exportBuildingData(parentBuildingId);
                // exportStructure stays false on this instance afterwards.
                this.exportStructure = false;
                clearBuildingIdOverride();
            }
            exportBuildingData(buildingId);

            // add view and FTS table to the cache database
            addViews();
            createFTSTable();
            logger.trace("CDT time taken overall: {}ms", System.currentTimeMillis() - startTime);
        } catch (IOException | GeneralSecurityException ex) {
            logger.error("Building {} was not copied", buildingId, ex);
            return;
        }
        // Runs only after a whole copy; a failed one reports no update.
        onPostExecute();
    }

    protected void onPostExecute() {
        logger.trace("Messaging first level DB update success");
        // Wire up to the other parts of dratetro.
        Broadcast.DBUpdateBroadcast dbUpdateBroadcast = new Broadcast.DBUpdateBroadcast();
        // Receivers get buildingId, which is the child id when a parent was copied too.
        dbUpdateBroadcast.send(context, buildingId);
        DratetroManager.getInstance().setCurrentState(IDratetroManager.State.DATA_AVAILABLE);
    }

    public void executeTransfer(Long building) {
        this.buildingId = building;
    }

    public String getCurrentBuildingTag() {
        return currentBuildingTag;
    }

    public long getCurrentBuildingID() {
        return buildingId;
    }

    /**
     * Table names come from the given database, but columns are read from sourceDatabase, so names
     * missing there create nothing. android_metadata is skipped.
     */
    public void exportTableStructures(SQLiteDatabase database) {
        Preconditions.checkArgument(database != null);
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            int position = cursor.getColumnIndex("name");

            if (!"android_metadata".equalsIgnoreCase(cursor.getString(position))) {
                exportTable(cursor.getString(position));
            }
        }
        cursor.close();
    }
}
