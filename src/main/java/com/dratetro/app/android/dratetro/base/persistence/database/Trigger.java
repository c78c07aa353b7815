package com.dratetro.app.android.dratetro.base.persistence.database;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An SQL trigger on a table, rendered by {@link #toString()}.
 */
public class Trigger {

    /*
      Options for Time of Action.
     */
    public enum Time {
        AFTER,
        BEFORE,
        INSTEAD_OF;

        @Override
        public String toString() {
            // INSTEAD_OF renders as "INSTEAD OF".
            return this.name().replace('_', ' ');
        }
    }

    /*
    Event causing a Trigger to execute.
     */
    public enum Event {
        DELETE,
        INSERT,
        UPDATE,
        /**
         * For detecting that an update on the trigger's specified column was executed.
         */
        UPDATE_ON;

        @Override
        public String toString() {
            return this.name().replace('_', ' ');
        }
    }

    private final String table;
    private final String name;
    private final String column;
    private final Time time;
    private final Event event;
    /**
     * Mutable; the List overload of setStatements replaces it by reference.
     */
    private List<String> statements = new LinkedList<>();

    public Trigger(String table, String name, Time time, Event event) {
        this.table = table;
        this.name = name;
        this.column = null;
        this.time = time;
        this.event = event;
    }

    protected Trigger(String table, String name, String column, Time time, Event event) {
        this.table = table;
        this.name = name;
        this.column = column;
        this.time = time;
        this.event = event;
    }

    protected static String getCreate() {
        return "CREATE TRIGGER IF NOT EXISTS";
    }

    protected String getColumn() {
        return this.column;
    }

    protected Event getEvent() {
        return this.event;
    }

    protected String getName() {
        return this.name;
    }

    protected List<String> getStatements() {
        return this.statements;
    }

    protected String getTable() {
        return this.table;
    }

    protected Time getTime() {
        return this.time;
    }

    /**
     * Adds a single line to an SQL statement that will be executed
     *
     * @param statement is the string to be added
     */
    public void setStatement(String statement) {
        // Statements are concatenated with no separator, so each one must end with its own
        // semicolon.
        this.statements.add(statement);
    }

    /**
     * Sets a list of statements, which will be executed
     *
     * @param statements are the statements to be executed.
     */
    protected void setStatements(List<String> statements) {
        // The caller's list is kept, so later setStatement calls add to it.
        this.statements = statements;
    }

    /**
     * @return The complete SQL Trigger Statement
     */
    @Override
    public String toString() {
        // Example: ("t", "trg", AFTER, INSERT) with statement "DELETE FROM x;" gives "CREATE
        // TRIGGER IF NOT EXISTS trg AFTER INSERT ON t FOR EACH ROW BEGIN DELETE FROM x; END;".
        // Names are not quoted.
        String sql = Trigger.getCreate() + " " + this.getName() + " " + this.getTime() + " " + (this
            .getEvent().equals(Event.UPDATE_ON) ? Event.UPDATE : this.getEvent());

        // The column is appended only for UPDATE_ON when one was given; the public constructor
        // always leaves it null.
        if (this.getEvent().equals(Event.UPDATE_ON) && this.column != null) {
            sql += " OF " + this.column;
        }

        sql += " ON " + this.table + " FOR EACH ROW BEGIN ";

        for (String statement : this.statements) {
            sql += statement;
        }

        sql += " END;";
        return sql;
    }

    /**
     * Set all Statements, which should be executed
     *
     * @param statements are the statements to be added
     */
    protected void setStatements(String... statements) {
        // Appends to the existing statements, unlike the List overload, which replaces them.
        for (String statement : statements) {
            this.setStatement(statement);
        }
    }

}
