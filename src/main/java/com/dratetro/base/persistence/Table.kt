package com.dratetro.base.persistence

/**
 * Represents a database table.
 */
sealed class Table(
    /**
     * The table's name.
     */
    internal val tableName: String
) {
    /**
     * @return Whether the table exists in the supplied [database].
     */
    internal fun exists(database: Database): Boolean = runCatching {
        // Views count as existing too, so a view named like this table also makes this true.
        val command = "SELECT name FROM sqlite_master WHERE type IN ('table', 'view') AND name = @name;"

        // Any failure here, such as a query error, is reported as false rather than thrown.
        database.query(command, listOf(tableName)).use { cursor ->
            (if (cursor.moveToNext()) cursor else null)?.getString("name") == tableName
        }
    }.getOrDefault(false)

    /**
     * Represents a [Table] possessing the ability to be created
     * within a database.
     */
    sealed class Creatable(tableName: String) : Table(tableName) {
        /**
         * The SQL `CREATE TABLE` command.
         */
        internal abstract val createTable: String

        /**
         * Creates this table within the supplied [database], then runs its
         * initialisation and index commands where present.
         */
        internal open fun create(database: Database) {
            // The table must exist before its initialisation and index commands run against it.
            database.state(createTable)
            if (this is Initialisable) database.state(initialise)
            if (this is Indexable) for (index in indices) database.state(index)
        }
    }

    /**
     * Represents a [Table] with it's own initialisation command that should executed upon
     * creation.
     */
    interface Initialisable {
        /**
         * The initialisation command.
         */
        val initialise: String
    }

    /**
     * Tables whose index commands run after creation, in list order.
     */
    interface Indexable {
        val indices: List<String>
    }
}
