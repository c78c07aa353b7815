/*
 * Shared message constants; the template takes one String.format argument, the checked name.
 */
package com.dratetro.app.android.dratetro.core.error;

public final class WarningErrorMessages {
    public static final String PRECONDITION_NULL_ERROR_TEMPLATE = "%s must not be null.";
    public static final String NOT_IMPLEMENTED_YET = "Not implemented yet";

}
