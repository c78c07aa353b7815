/*
 * Immutable web-link data for a proximity event, carrying a name, the URL as its data, and an
 * image URI.
 */
package com.dratetro.cps.proximity;

import androidx.annotation.NonNull;

import com.dratetro.cps.interfaces.ProximityEventData;

public class UriProximityEventData implements ProximityEventData<String, String>{
    private final String data;
    private final String name;
    private final String imageUri;

    /**
     * The values are stored as given, with no URL normalization.
     */
    public UriProximityEventData(String name, String url, String image) {
        this.name = name;
        this.data = url;
        this.imageUri = image;
    }

    @Override
    public String getImageUri() {
        return this.imageUri;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    @NonNull
    public Type getType() {
        return Type.WEB;
    }

    @Override
    public String getData() {
        return this.data;
    }

    /**
     * The fallback returned here is the same image URI that getImageUri returns.
     */
    @Override
    public String getFallbackData() {
        return this.imageUri;
    }

}
