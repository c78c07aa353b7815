/*
 * Describes proximity event content of type NONE, WEB or AUDIO, with a name and an image URI.
 * Primary and fallback data may each be null, but the type never is.
 */
package com.dratetro.cps.interfaces;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public interface ProximityEventData<A, B> {
    enum Type {NONE, WEB, AUDIO}
    @Nullable A getData();
    @Nullable B getFallbackData();
    @NonNull Type getType();
    String getName();
    String getImageUri();
}
