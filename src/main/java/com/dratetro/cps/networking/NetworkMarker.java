/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.dratetro.cps.networking;

public final class NetworkMarker {
}
