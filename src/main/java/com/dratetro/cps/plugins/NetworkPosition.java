/*
 * Provides position fixes from Android's location providers as plugin events. startLocationUpdates
 * registers this listener with GPS first, then adds the network provider and then the passive
 * provider only while no last known fix has been found, and records which provider gave the fix.
 * launchPlugin obtains the LocationManager that the other methods use and then sends any last
 * known fix once, flagged as fused. After that, onLocationChanged dispatches only complete GPS
 * fixes. Pausing and teardown remove the registrations, and resuming repeats them.
 */
package com.dratetro.cps.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;

import java.lang.reflect.InvocationTargetException;

/**
 * Plugin to get coordinates for latitude and longitude from basic android location services
 */
public class NetworkPosition extends ACpsPlugin implements LocationListener {

        private LocationManager locationManager = null;

        /**
         * Whether each provider was enabled at the last registration attempt. These values are
         * overwritten each time startLocationUpdates gets past the permission check.
         */
        private boolean gpsEnabled = true,
                networkEnabled = true,
                passiveEnabled = true;

        /**
         * Set by startLocationUpdates to the last known fix and by onLocationChanged to each new
         * fix.
         */
        private Location lastLocation = null;
        /**
         * Records which provider supplied the last known fix found during registration.
         */
        private PositionType positionType = PositionType.UNKNOWN;


        @Override
        public ICps.Plugins pluginName() {
                return ICps.Plugins.NETWORK_POSITION;
        }

        @Override
        public float version() {
                return 1.0f;
        }

        @Override
        public void teardown() {

                super.teardown();
                if (locationManager != null) {
                        // Updates are removed only when both location permissions are held, the
                        // same condition under which they were requested.
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED)
                                locationManager.removeUpdates(this);
                }
        }

        @Override
        protected void launchPlugin() {

                locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                startLocationUpdates();

                // The last known fix is sent once at launch with isFused true, which marks it
                // apart from live GPS fixes; those go out with false.
                if (lastLocation != null) {
                        try {
                                dispatchLocation(new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude()), lastLocation.getAccuracy(), positionType, true);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                                // the initial position is optional
                        }
                }
        }

        @Override
        public void onResume() {
                super.onResume();
                // Registers again after onPause removed the listener. A repeated request for the
                // same listener and provider replaces the earlier one.
                startLocationUpdates();
        }

        @Override
        public void onPause() {
                super.onPause();
                if (locationManager != null) {
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED)
                                locationManager.removeUpdates(this);
                }

        }

        /**
         * Registers for location updates if the location permissions are granted
         */
        private void startLocationUpdates() {
                // Both the fine and the coarse permission are required. Otherwise nothing is
                // registered, and lastLocation and positionType keep their values.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                        try {

                                gpsEnabled = locationManager
                                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                                networkEnabled = locationManager
                                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                                passiveEnabled = locationManager
                                        .isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

                                if (locationManager != null && (gpsEnabled || networkEnabled || passiveEnabled)) {
                                        // GPS updates are requested every 100 ms or 1 m as soon as
                                        // any of the three providers is enabled.
                                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                100, 1, this);
                                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                        positionType = PositionType.GPS;
                                        // The network provider, at 6000 ms or 5 m, is added only
                                        // when GPS had no last known fix. With a cached GPS fix,
                                        // for example, neither the network nor the passive
                                        // provider is registered.
                                        if (lastLocation == null) {
                                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                        6000, 5, this);
                                                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                                positionType = PositionType.NETWORK;
                                        }
                                        // The same fallback applies to the passive provider, which
                                        // is reached only when neither GPS nor the network
                                        // provider had a cached fix.
                                        if (lastLocation == null) {
                                                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                                        6000, 5, this);
                                                lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                                positionType = PositionType.PASSIVE;
                                        }
                                        // No provider had a cached fix, so the type goes back to
                                        // UNKNOWN.
                                        if (lastLocation == null) {
                                                positionType = PositionType.UNKNOWN;
                                        }
                                }
                        } catch (Exception e) {
                                // location updates stay unregistered
                        }
                }
        }


        /**
         * Determines whether one location reading is better than the current location fix
         *
         * @param location            The new location that you want to evaluate
         * @param currentBestLocation The current location fix, to which you want to compare the new one
         */
        protected boolean isBetterLocation(Location location, Location currentBestLocation) {
                if (currentBestLocation == null) {
                        // if there is no location yet, return the first one
                        return true;
                }

                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                // Fix times are in milliseconds, so a gap of more than 6000 ms in either direction
                // decides the result on age alone.
                boolean isSignificantlyNewer = timeDelta > 6000;
                boolean isSignificantlyOlder = timeDelta < -6000;
                boolean isNewer = timeDelta > 0;


                // If it's been more than six seconds since the current location,
                // use the new location
                if (isSignificantlyNewer)
                        return true;
                else if (isSignificantlyOlder)
                        return false;

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Accuracy is a radius in metres, so a positive delta means the new fix is worse.
                // The int cast truncates, so fixes that differ by less than 1 m, such as 10.7 and
                // 10.2, count as neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Determine location quality using a combination of timeliness and accuracy
                boolean isFromSameProvider = providersEqual(location.getProvider(),
                        currentBestLocation.getProvider());

                // Worked case: a new fix 3000 ms newer with an accuracy of 30 m against 20 m gives
                // a delta of 10. It is less accurate but not by more than 200, so it wins only
                // when both fixes come from the same provider.
                if (isMoreAccurate) {
                        return true;
                } else if (isNewer && !isLessAccurate) {
                        return true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                        return true;
                }

                // A fix that is not newer, yet within six seconds, is rejected unless it is more
                // accurate.
                return false;
        }

        /**
         * Checks whether two providers are the same
         **/
        private boolean providersEqual(String oldProvider, String newProvider) {
                // Null-safe: two null providers are equal, and a single null is not.
                if (oldProvider == null) {
                        return newProvider == null;
                }
                return oldProvider.equals(newProvider);
        }

        @Override
        public void onLocationChanged(Location location) {
                // Every callback replaces lastLocation before any filtering, even with a null
                // location.
                lastLocation = location;
                if (location != null) {

                        try {
                                // Only GPS fixes that carry accuracy, altitude and speed are
                                // dispatched, with isFused = false. The type sent is
                                // PositionType.GPS.
                                if (location.hasAccuracy() && location.hasAltitude() && location.hasSpeed() &&
                                        location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                                        dispatchLocation(new LatLong(location.getLatitude(), location.getLongitude()), location.getAccuracy(), PositionType.GPS, false);
                                }
                        } catch (IllegalAccessException | InvocationTargetException e) {
                                // Dispatch failures are printed and not rethrown to the location
                                // manager.
                                e.printStackTrace();
                        }
                }
        }

        /**
         * Packages the fix for onEvent and passes its reflection exceptions up to the caller.
         */
        private void dispatchLocation(LatLong latLong, float accuracy, PositionType type, Boolean isFused) throws IllegalAccessException,
                IllegalArgumentException, InvocationTargetException {
                super.onEvent(latLong, accuracy, type, isFused);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        /**
         * Source of a fix: the provider whose last known location was found during registration,
         * GPS for live fixes, or UNKNOWN when nothing was cached.
         */
        public static enum PositionType {
                GPS,
                NETWORK,
                PASSIVE,
                UNKNOWN
        }


}
