/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.dratetro.app.android.dratetro.core.error;

public class AmbiguousLocationException extends RuntimeException {
    public AmbiguousLocationException(String message) {
        super(message);
    }
}
