/*
 * Holds the playable data for an audio proximity event: a main URL, an additional URL, a fallback
 * value, a display name, an optional synthesized-text file and an image URI. Both URLs are
 * normalized through checkPrefix once, in the constructor, and the getters only return the stored
 * values.
 */
package com.dratetro.cps.proximity;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratetro.cps.interfaces.ProximityEventData;

public class AudioProximityEventData implements ProximityEventData<String, String> {
    private final String data;
    private final String name;
    private final String fallbackData;
    private final Uri synthesizeTextFile;
    private final String additionalUri;
    private final String imageUri;

    public AudioProximityEventData(String url, String originalUrl, String fallbackData, String name, Uri synthesizeTextFile, String imageUri){
        this.data = this.checkPrefix(url);
        this.additionalUri = this.checkPrefix(originalUrl);
        this.fallbackData = fallbackData;
        this.name = name;
        this.synthesizeTextFile = synthesizeTextFile;
        this.imageUri = imageUri;
    }

    // Prepends "https:" to content host URLs that do not start with https yet, replacing a plain http scheme.
    private String checkPrefix(String urlToCheck){
        // Only non-empty strings that contain the content host and do not already start with
        // "https" are changed; null, empty strings and other hosts pass through untouched.
        boolean result = !TextUtils.isEmpty(urlToCheck) && urlToCheck.contains("content.media-host.example") && !urlToCheck.startsWith("https");
        if (result && urlToCheck.startsWith("http:")) {
            return "https:" + urlToCheck.substring("http:".length());
        }
        return result ? ("https:" + urlToCheck) : urlToCheck;
    }

    public String getAdditionalUri(){
        return this.additionalUri;
    }

    @Override
    public String getImageUri() {
        return this.imageUri;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Nullable
    public Uri getSynthesizeTextFile(){
        return this.synthesizeTextFile;
    }

    @Override
    @NonNull
    public Type getType() {
        return Type.AUDIO;
    }

    @Override
    @Nullable
    public String getData() {
        return this.data;
    }

    @Nullable
    @Override
    public String getFallbackData() {
        return this.fallbackData;
    }
}
