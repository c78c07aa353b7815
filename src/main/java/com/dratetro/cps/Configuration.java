/*
 * Holds process-wide positioning settings as static fields. These are mutable logging and
 * debugging switches, a logging context that the Cps constructor assigns, message encoding codes,
 * and the plugin package prefix. The rest are the database and JSON cache names and fixed tuning
 * numbers.
 */
package com.dratetro.cps;

import android.content.Context;
import android.os.Build;

import java.io.File;

final public class Configuration {

    public static  boolean FILE_LOGGER = false;
    public static  boolean DEBUGGING = false;
    public static  boolean PERSISTANT_FILE_LOGGING = false;
    public static  boolean IS_OUTSIDE_POSITION_DISABLED = true;


    public static final boolean ENABLE_DEBUGGING_OBJECTS = false;
    public static final boolean ENABLE_PLUGIN_THREAD_MONITOR = false;

    public static final int MSG_ENCODING_DAO = 1;
    public static final int MSG_ENCODING_JSON = 2;
    public static final int MSG_ENCODING_FILE = 3;

    public static Context loggingBaseContext;

    public static final String PLUGIN_PATH = "com.dratetro.cps.plugins.";
    public static final int GNSS_MINIMAL_PRECISION = 10;
    public static final boolean RUN_WIFI_WITH_MULTILATERATION = true;

    public static final int INTERNAL_CLOCK_SPEED = 75;

    public static String getDeviceName() {
        // Joins manufacturer and product with the file separator, which on Android is a slash.
        return Build.MANUFACTURER + File.separator + Build.PRODUCT;
    }

    public static String DATABASE_NAME = "cps.db3";
    public static String JsonCacheDirPath = "json";

    public enum MessageType {
        GetWifiData,
        WriteWiFiData;

        public static MessageType get(int ordinal) throws IllegalArgumentException {
            // get(1) returns WriteWiFiData; any index other than 0 or 1 fails the array access.
            return MessageType.values()[ordinal];
        }
    }
}
