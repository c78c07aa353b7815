/*
 * Declares an empty final class that holds no state or behavior.
 */
package com.dratetro.app.android.dratetro.core.cache;

public final class CacheMarkerF {
}
