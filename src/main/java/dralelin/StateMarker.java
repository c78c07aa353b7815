/*
 * Declares a public final class with no fields, methods or explicit constructors.
 */
package dralelin;

public final class StateMarker {}
