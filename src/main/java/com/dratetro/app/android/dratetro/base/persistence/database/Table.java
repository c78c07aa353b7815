package com.dratetro.app.android.dratetro.base.persistence.database;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Common abstract table for all tables in the database.
 */
public abstract class Table {

    protected static final String CON_TEXT_NOT_NULL = "TEXT NOT NULL";
    private final List<Trigger> triggers = new LinkedList<>();
    /**
     * For creating {@link Table} in the database.
     */
    public static final String CREATE = "CREATE TABLE IF NOT EXISTS";

    /**
     * Column names are wrapped in backticks; the definition is appended unchanged.
     */
    private static Object columnDefinition(String columnName, String columnDefinition) {
        return "`" + columnName + "` " + columnDefinition;
    }

    /**
     * The column is not quoted. foreignKeyColumn must carry the target table and column, for
     * example "other(id)".
     */
    private static Object foreignKeyClause(String columnName, String foreignKeyColumn) {
        return "FOREIGN KEY (" + columnName + ") REFERENCES " + foreignKeyColumn;
    }

    /**
     * Some columns with constraints, are then inserted after all columns with columns descriptions
     * have been added
     */
    protected List<ColumnConstraint> columnConstraints() {
        return new LinkedList<>();
    }

    /**
     * All column or rather keys are vanished behind a String, describing meta data like
     * "PRIMARY KEY AUTOINCREMENT" or "TEXT NOT NULL".
     *
     * @return a mapping of table-heads to their extra definitions
     */
    protected LinkedHashMap<String, String> columns() {
        // LinkedHashMap keeps column order in the generated SQL. Subclasses override this to add
        // columns after id.
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put("id", "INTEGER PRIMARY KEY");
        return columns;
    }

    /**
     * Example: table t with default columns gives "CREATE TABLE IF NOT EXISTS `t` (`id` INTEGER
     * PRIMARY KEY)". Column definitions must come first, then constraints and foreign keys. If
     * columns were empty, the constraint part would start with a stray comma.
     */
    public String create() {
        final StringBuilder createTableStatement = new StringBuilder(CREATE);
        createTableStatement.append(" `").append(this.tableName()).append("` (");
        // Summing up all mappings of columnName->columnDefinition
        Map<String, Object> tmpColumns = Maps.transformEntries(this.columns(), Table::columnDefinition);
        if (!tmpColumns.isEmpty()) {
            Joiner.on(", ").skipNulls().appendTo(createTableStatement, tmpColumns.values());
        }
        // Summing up all constraints for this columns.
        if (!this.columnConstraints().isEmpty()) {
            createTableStatement.append(", ");
            Joiner.on(", ").skipNulls().appendTo(createTableStatement, this.columnConstraints());
        }
        // Creating and adding a complete foreign key clause to the creating string.
        Map<String, Object> tmpForeignKeys = Maps
            .transformEntries(this.foreignKeys(), Table::foreignKeyClause);
        if (!tmpForeignKeys.isEmpty()) {
            createTableStatement.append(", ");
            Joiner.on(", ").skipNulls().appendTo(createTableStatement, tmpForeignKeys.values());
        }
        createTableStatement.append(")");
        return createTableStatement.toString();
    }

    /**
     * Of each value saved in the database table (columnname): their source table (columnname) and
     * column.
     *
     * @return a mapping of column to their column which contains the foreign value
     */
    protected Map<String, String> foreignKeys() {
        return new HashMap<>();
    }

    /**
     * @return the table name of the table which implements this function.
     */
    public abstract String tableName();

    /**
     * Returns the live list, so callers add triggers to it directly. create() does not include
     * them.
     */
    public List<Trigger> triggers() {
        return this.triggers;
    }
}
