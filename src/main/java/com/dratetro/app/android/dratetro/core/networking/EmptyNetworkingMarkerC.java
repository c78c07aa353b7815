/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.dratetro.app.android.dratetro.core.networking;

public final class EmptyNetworkingMarkerC {
}
