package com.dratetro.cps.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.interfaces.ICps;

import java.lang.reflect.InvocationTargetException;

/**
 * Plugin that reports each step of the step detector sensor with the length of one step in
 * meters. Core moves the step position by that length along the current bearing (Compass).
 */
public class StepDetection extends ACpsPlugin {

        /**
         * Average length of a walking step in meters.
         */
        public static final double STEP_LENGTH = 0.7;

        private SensorManager sensorManager;

        public final SensorEventListener stepListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                        // The step detector sends one event per step.
                        try {
                                onEvent(STEP_LENGTH);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                                e.printStackTrace();
                        } finally {
                                doNotify();
                        }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
        };

        @Override
        public ICps.Plugins pluginName() {
                return ICps.Plugins.STEP_DETECTION;
        }

        @Override
        public float version() {
                return 1.0f;
        }

        @Override
        protected void launchPlugin() {
                sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
                register();
        }

        /**
         * Devices without a step detector register nothing and report no steps.
         */
        private void register() {
                Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) : null;
                if (sensor != null)
                        sensorManager.registerListener(stepListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, localHandler);
        }

        @Override
        public void onPause() {
                super.onPause();
                if (sensorManager != null)
                        sensorManager.unregisterListener(stepListener);
        }

        @Override
        public void onResume() {
                super.onResume();
                if (sensorManager != null)
                        register();
        }

        @Override
        public void teardown() {
                super.teardown();
                if (sensorManager != null)
                        sensorManager.unregisterListener(stepListener);
        }
}
