package com.dratetro.app.android.dratetro.base.persistence.database;

import androidx.annotation.NonNull;

import com.google.common.base.Joiner;

import java.util.List;

/**
 * Renders a table constraint clause for a CREATE TABLE statement.
 */
public class ColumnConstraint {

    public enum Type {
        UNIQUE
    }

    public enum ConflictResolution {
        REPLACE
    }

    private final List<String> columns;
    private final Type type;
    private final ConflictResolution conflictResolution;

    /**
     * To show for instance a table constraint: to exclude adding the same object more than once (unique).
     *
     * @param type               the constraint type
     * @param columns            the columns to which the constraint is applied
     * @param conflictResolution how to proceed in case of a conflict
     */
    public ColumnConstraint(Type type, List<String> columns,
        ConflictResolution conflictResolution) {
        // The list is kept by reference, so later changes to it appear in toString.
        this.columns = columns;
        this.type = type;
        this.conflictResolution = conflictResolution;
    }

    /**
     * For example, UNIQUE, [a, b], REPLACE renders "UNIQUE (a, b) ON CONFLICT REPLACE". Column
     * names are not quoted, and a null column makes Joiner throw.
     */
    @Override
    @NonNull
    public String toString() {
        StringBuilder result = new StringBuilder(type.name());
        result.append(" (");
        Joiner.on(", ").appendTo(result, columns);
        result.append(") ON CONFLICT ").append(conflictResolution.name());
        return result.toString();
    }
}
