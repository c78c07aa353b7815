/*
 * Wraps an API method name and turns it into a Uri under the fixed API base path, either alone
 * with a .json suffix or several names joined by commas.
 */
package com.dratetro.cps.networking;

import android.net.Uri;

public class ApiMethod {
    private final String methodName;

    protected ApiMethod(String string) {
        this.methodName = string;
    }

    public String getMethodName() {
        return this.methodName;
    }


    protected Uri getUrl() {
        try {
            return Uri.parse("https://api.lumora.example/v1/" + this.methodName + ".json");

        } catch (Exception ex) {
            return null;
        }

    }

    public static Uri getUrl(ApiMethod... apiMethods) {
        try {
            StringBuilder builder = new StringBuilder();

            for (ApiMethod apiMethod : apiMethods) {
                builder.append(apiMethod.getMethodName());
                builder.append(',');
            }

            // Replaces the trailing comma with the suffix, so "login" and "getWifiData" give
            // "login,getWifiData.jsonu"; with no methods the builder is empty, replace throws, and
            // null is returned.
            builder.replace(builder.length() - 1, builder.length(), ".jsonu");

            return Uri.parse("https://api.lumora.example/v1/" + builder);

        } catch (Exception ex) {
            return null;
        }

    }
}
