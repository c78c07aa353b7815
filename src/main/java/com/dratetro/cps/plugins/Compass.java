/*
 * Turns the orientation sensor's azimuth and barometric pressure into heading events. Both sensors
 * share one listener on the plugin handler. The azimuth is smoothed as a sine and a cosine, and
 * pressure by a low-pass filter. After every sensor event the heading is recomputed and sent when
 * it has moved or when a new pressure value is waiting. load registers the listeners with a 400000
 * microsecond period; pause and teardown remove them, and resume registers them again.
 */
package com.dratetro.cps.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.ICps;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Plugin to get compass angle in degrees.
 */
public class Compass extends ACpsPlugin {

        private final static String logTag = Compass.class.getSimpleName();

        private double[] lastReadings = {0d, 0d, 0d};

        private static SensorManager sensorManager;
        /**
         * Weight passed to lowpassFilter for each new sine and cosine of the azimuth.
         */
        private static double smoothingFactor = 0.3;
        private double lastAzimuth = 0.0;
        private List<Sensor> sensors;
        /**
         * Zero means no reading has arrived yet, and the first reading is then taken as it is.
         */
        private double pressure = 0;
        /**
         * Both start at angle 0, so the first heading computed before any orientation event is 0
         * degrees.
         */
        private double sinAzimuth = Math.sin(0), cosAzimuth = Math.cos(0);
        /**
         * Set by each pressure reading and cleared once a heading event has carried that pressure.
         */
        private boolean pendingUpdate = false;

        public SensorEventListener mySensorEventListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor arg0, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent arg0) {
                        switch (arg0.sensor.getType()) {
                                case Sensor.TYPE_ORIENTATION:
                                        updateSinCos(arg0.values[0]);
                                        break;
                                case Sensor.TYPE_PRESSURE:

                                        // The first reading seeds the value directly so smoothing
                                        // does not start from zero. Later readings are blended
                                        // with weight 0.1.
                                        if (pressure == 0)
                                                pressure = arg0.values[0];
                                        else
                                                pressure = LowpassFilter.lowpassFilter(pressure, arg0.values[0], 0.1);

                                        pendingUpdate = true;

                                        break;
                        }

                       // Runs for every event type, so an orientation update re-checks the heading
                       // and a pressure update can send it.
                       try{
                               notifyHeadingIfChanged(computeHeading(),pressure);
                       }
                       catch (IllegalAccessException | InvocationTargetException e){
                               e.printStackTrace();
                       }

                       finally {
                               // doNotify runs even when sending the event throws.
                               doNotify();
                       }
                }
        };

        private double computeHeading() {
                // atan2 of the smoothed sine and cosine gives degrees in the range -180 to 180,
                // which are then reduced with Utils.mod by 360.
                return Utils.mod(Math.toDegrees(Math.atan2(sinAzimuth, cosAzimuth)), 360);
        }

        private void notifyHeadingIfChanged(Double heading,Double pressure) throws IllegalAccessException,IllegalArgumentException,
                InvocationTargetException {
                // The boxed heading is unboxed for this comparison, so the check is numeric. The
                // event goes out when the heading has changed or pressure is pending. Pressure is
                // attached only when pending, and null is sent otherwise.
                if (heading != lastAzimuth || pendingUpdate) {
                        lastAzimuth = heading;
                        if(pendingUpdate){
                                super.onEvent(heading,pressure);
                                pendingUpdate = false;
                        }
                        else
                                super.onEvent(heading,null);
                }
        }

        /**
         * Smoothing the sine and cosine instead of degrees keeps readings on either side of north
         * close together. Readings of 350 and 10 degrees have sines of -0.17 and 0.17 and cosines
         * of 0.98, so a blend points near 0 rather than the 180 that a plain average of degrees
         * would give.
         */
        private void updateSinCos(double heading) {
                heading = Math.toRadians(heading);
                double newSin = Math.sin(heading);
                double newCos = Math.cos(heading);
                sinAzimuth = LowpassFilter.lowpassFilter(sinAzimuth, newSin, smoothingFactor);
                cosAzimuth = LowpassFilter.lowpassFilter(cosAzimuth, newCos, smoothingFactor);
        }

        @Override
        public ICps.Plugins pluginName() {
                return ICps.Plugins.COMPASS;
        }

        @Override
        public float version() {
                return 1.0f;
        }

        @Override
        public void teardown() {
                super.teardown();
                sensorManager.unregisterListener(mySensorEventListener);
        }

        @Override
        protected void launchPlugin() {
                // 400000 microseconds is a sampling period of 0.4 s.
                load(400000);
        }

        /**
         * load the compass events
         *
         * @param samplingRate sampling period in microseconds or a SensorManager.SENSOR_DELAY_... constant
         */
        public void load(int samplingRate) {
                sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
                // Each sensor type is registered only if the device lists one, and its events
                // arrive on localHandler.
                sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                if (sensors.size() > 0)
                        sensorManager.registerListener(mySensorEventListener, sensors.get(0), samplingRate, localHandler);
                sensors = sensorManager.getSensorList(Sensor.TYPE_PRESSURE);
                if (sensors.size() > 0)
                        sensorManager.registerListener(mySensorEventListener, sensors.get(0), samplingRate, localHandler);
        }

        @Override
        public void onPause() {
                super.onPause();
                if (sensorManager != null && mySensorEventListener != null)
                        sensorManager.unregisterListener(mySensorEventListener);
        }


        @Override
        public void onResume() {
                super.onResume();
                // Registers the listeners again after onPause removed them.
                load(400000);
        }

}
