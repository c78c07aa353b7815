package com.dratetro.app.android.dratetro.core.error;

/**
 * Exception for an invalid tag.
 */
public class InvalidTagException extends IllegalArgumentException {
}
