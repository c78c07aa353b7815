/*
 * Contract producing a UUID string from a boxed Long timestamp.
 */
package com.dratetro.app.android.dratetro.core.interfaces;

public interface UUIDProvider {
    String getUUID(Long timestamp);
}
