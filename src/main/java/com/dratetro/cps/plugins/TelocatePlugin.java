/*
 * Polls the ultrasonic server once per POLL_INTERVAL_MS for this device's position and hands each
 * fix to onEvent. launchPlugin picks the server address, sets running and posts the poll Runnable
 * on localHandler. Each run fetches a position with requestPosition and then reposts itself, so
 * one pending poll keeps the loop going. The running flag and the handler's queue are the shared
 * state: onPause clears both, onResume restarts the loop only when it is stopped, and teardown
 * clears the flag so the next run ends the loop.
 */
package com.dratetro.cps.plugins;

import android.net.Uri;

import com.dratetro.cps.Configuration;
import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.settings.PluginSettingsMananger.PluginSettings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Ultrasonic positioning: the ultrasonic server locates this device's receiver and answers
 * GET {server}/position?device={device name} with the origin of its local grid ("lat", "lon")
 * and the receiver's offset from it in meters ("x" along the grid's east axis, "y" along its
 * north axis). The grid is turned by ULTRASONIC_BEARING_CORRECTION degrees against true north.
 */
public class TelocatePlugin extends ACpsPlugin {

        /**
         * Also the connect and read timeout of each request, so connecting and each read give up
         * after one interval.
         */
        public static final int POLL_INTERVAL_MS = 1000;

        /**
         * Null until setServerAddress or launchPlugin sets it; an address set before launch wins
         * over the one in the settings.
         */
        private volatile String serverAddress;
        private volatile boolean running = false;

        private final Runnable poll = new Runnable() {
                @Override
                public void run() {
                        // A run already queued when onPause or teardown cleared the flag stops
                        // here without reposting.
                        if (!running) return;
                        try {
                                LatLong position = requestPosition();
                                if (position != null) onEvent(position);
                        } catch (Exception e) {
                                // no position this time; the next poll tries again
                        }
                        // Drops any other queued run first, so a post from onResume and this
                        // repost never leave two loops running.
                        localHandler.removeCallbacks(this);
                        localHandler.postDelayed(this, POLL_INTERVAL_MS);
                }
        };

        @Override
        public ICps.Plugins pluginName() {
                return ICps.Plugins.ULTRASONIC;
        }

        @Override
        public float version() {
                return 1.0f;
        }

        /**
         * Called through Core.forceTelocateServerAddress; replaces the address from the settings.
         */
        public void setServerAddress(String serverAddress) {
                this.serverAddress = serverAddress;
        }

        @Override
        protected void launchPlugin() {
                if (serverAddress == null)
                        serverAddress = getPluginSettingsManager().getString(PluginSettings.ULTRASONIC_SERVER);
                running = true;
                localHandler.post(poll);
        }

        LatLong requestPosition() throws Exception {
                Uri uri = Uri.parse(serverAddress).buildUpon().appendPath("position")
                        .appendQueryParameter("device", Configuration.getDeviceName()).build();
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(POLL_INTERVAL_MS);
                connection.setReadTimeout(POLL_INTERVAL_MS);
                try {
                        // Any other status gives null, so that poll sends no event.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                        InputStream in = connection.getInputStream();
                        JSONObject json = new JSONObject(Utils.stream2string(in));
                        in.close();
                        LatLong origin = new LatLong(json.getDouble("lat"), json.getDouble("lon"));
                        double x = json.getDouble("x"), y = json.getDouble("y");
                        // atan2(x, y) measures clockwise from the grid's north axis: x = 3, y = 4
                        // gives 36.87°, a correction of 10 gives 46.87°, and the distance below is
                        // hypot(3, 4) = 5 m.
                        double bearing = Math.toDegrees(Math.atan2(x, y))
                                + getPluginSettingsManager().getInt(PluginSettings.ULTRASONIC_BEARING_CORRECTION);
                        return LatLongUtils.getPosFromBearingAndDistance(origin, bearing, Math.hypot(x, y));
                } finally {
                        connection.disconnect();
                }
        }

        @Override
        public void onPause() {
                super.onPause();
                running = false;
                if (localHandler != null) localHandler.removeCallbacks(poll);
        }

        @Override
        public void onResume() {
                super.onResume();
                if (!running && localHandler != null) {
                        running = true;
                        localHandler.post(poll);
                }
        }

        @Override
        public void teardown() {
                super.teardown();
                running = false;
        }
}
