/*
 * Feeds accelerometer readings into a Kalman filter with six states and three measurements, driven
 * by a fixed-rate timer. A sensor listener keeps the latest and the previous reading of the
 * accelerometer, gyroscope and magnetometer. load builds the filter, registers the listener and
 * starts the timer, so it has to run before any of that state is used. On each timer tick the
 * filter predicts, the newest acceleration and its change are read under the accelValues lock, and
 * the filter is then corrected with that reading. teardown unregisters the listener and cancels
 * the timer.
 */
package com.dratetro.cps.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.filter.JKalman;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.jama.Matrix;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plugin that runs a Kalman filter over the accelerometer readings.
 */
public class AccGyroKal extends ACpsPlugin {


        private final static String logTag = AccGyroKal.class.getSimpleName();
        private double lastValue = 0d;

        private float[] gyroValues = new float[3];
        private float[] previousGyroValues = new float[3];

        private float[] magneticValues = new float[3];
        private float[] previousMagneticValues = new float[3];

        private float[] accelValues = new float[3];
        private float[] previousAccelValues = new float[3];

        /**
         * Static, so the manager set by the most recent load is shared by every instance, and it
         * is the one teardown unregisters from.
         */
        private static SensorManager sensorManager;

        /**
         * Runs on the sensor delivery thread. Each event first moves the current reading of its
         * sensor type into the matching previous array and then copies in the three new values, so
         * each pair holds the last two events of that type.
         */
        public SensorEventListener mySensorEventListener = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor arg0, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent arg0) {
                        // Every sensor event, whatever its type, notifies before its reading is
                        // stored.
                        doNotify();
                        switch (arg0.sensor.getType()) {
                                case Sensor.TYPE_ACCELEROMETER:
                                        // This lock pairs with the timer task, which reads both
                                        // accelerometer arrays under the same monitor. Without it
                                        // the task could see a previous array that is already
                                        // shifted while the current array still holds the old
                                        // value.
                                        synchronized (accelValues) {
                                                System.arraycopy(accelValues, 0, previousAccelValues, 0, 3);
                                                System.arraycopy(arg0.values, 0, accelValues, 0, 3);
                                        }
                                        break;

                                case Sensor.TYPE_GYROSCOPE:
                                        System.arraycopy(gyroValues, 0, previousGyroValues, 0, 3);
                                        System.arraycopy(arg0.values, 0, gyroValues, 0, 3);
                                        break;

                                case Sensor.TYPE_MAGNETIC_FIELD:
                                        System.arraycopy(magneticValues, 0, previousMagneticValues, 0, 3);
                                        System.arraycopy(arg0.values, 0, magneticValues, 0, 3);
                                        break;

                        }
                }
        };


        @Override
        public ICps.Plugins pluginName() {
                return ICps.Plugins.KALMAN_GYROSCOPE;
        }

        @Override
        public float version() {
                return 1.0f;
        }

        @Override
        public void teardown() {
                super.teardown();
                sensorManager.unregisterListener(mySensorEventListener);
                // timer is still null if load never ran; cancelling it stops the predict and
                // correct cycle.
                if (timer != null) {
                        timer.cancel();
                }
        }

        @Override
        protected void launchPlugin() {
                load(SensorManager.SENSOR_DELAY_UI);
        }

        /**
         * Initialises the Kalman filter, registers the sensors at the fastest rate
         * and starts the filter timer.
         *
         * @param samplingRate currently not used
         */
        public void load(int samplingRate) {

                // A failure while building the filter is only printed, and sensor registration and
                // the timer still go ahead.
                try {
                        initKalman();
                } catch (Exception e) {
                        e.printStackTrace();
                }

                sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
                // get(0) takes the first sensor listed for each type, so the device needs an
                // accelerometer, a gyroscope and a magnetometer, or the list access throws.
                sensorManager.registerListener(mySensorEventListener, sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0),
                        SensorManager.SENSOR_DELAY_FASTEST);
                sensorManager.registerListener(mySensorEventListener, sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).get(0),
                        SensorManager.SENSOR_DELAY_FASTEST);
                sensorManager.registerListener(mySensorEventListener, sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0),
                        SensorManager.SENSOR_DELAY_FASTEST);


                timer = new Timer();
                // The task first runs after 1000 ms and then every sampleNoise (30) ms at a fixed
                // rate, on the timer's own thread rather than the sensor thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                                runPrediction();

                                double deltaX = 0.0;
                                double deltaY = 0.0;
                                double deltaZ = 0.0;

                                float ax, ay, az;
                                synchronized (accelValues) {
                                        // Each delta is previous minus current, so a rise from 9.6
                                        // to 9.8 on an axis gives -0.2. The deltas and the current
                                        // values are copied in one locked block so that all of
                                        // them come from the same pair of events.
                                        deltaX = previousAccelValues[0] - accelValues[0];
                                        deltaY = previousAccelValues[1] - accelValues[1];
                                        deltaZ = previousAccelValues[2] - accelValues[2];
                                        ax = accelValues[0];
                                        ay = accelValues[1];
                                        az = accelValues[2];
                                }

                                runCorrection(ax, ay, az, deltaX, deltaY, deltaZ);

                        }
                }, 1000, sampleNoise);
        }

        //Kalman Filter

        JKalman kalman;

        /**
         * Filter state vectors of six rows by one column. previousState holds a copy of
         * correctedState taken just before each correction.
         */
        Matrix predictedState;
        Matrix correctedState;
        Matrix previousState;
        Matrix measurement;

        /**
         * Used as the timer period in milliseconds, and also added to each measurement component
         * in runCorrection.
         */
        private static int sampleNoise = 30;
        Timer timer;


        /**
         * Sets the measurement vector to zero and builds a constant transition matrix in which
         * each of the first three states advances by the matching one of the last three times
         * deltaT (1.0). For example, 2.0 with 0.5 predicts 2.5, while the last three states carry
         * over unchanged.
         */
        private void initKalman() throws Exception {
                //6 states, 3 measurement
                kalman = new JKalman(6, 3);

                predictedState = new Matrix(6, 1);

                correctedState = new Matrix(6, 1);

                measurement = new Matrix(3, 1); // measurement vector
                measurement.set(0, 0, 0.0);
                measurement.set(1, 0, 0.0);
                measurement.set(2, 0, 0.0);

                //set dT
                double deltaT = 1.0;
                //set transition matrix (A)
                double[][] aTransMatrix = {
                        {1.0, 0.0, 0.0, deltaT, 0.0, 0.0},
                        {0.0, 1.0, 0.0, 0.0, deltaT, 0.0},
                        {0.0, 0.0, 1.0, 0.0, 0.0, deltaT},
                        {0.0, 0.0, 0.0, 1.0, 0.0, 0.0},
                        {0.0, 0.0, 0.0, 0.0, 1.0, 0.0},
                        {0.0, 0.0, 0.0, 0.0, 0.0, 1.0}
                };

                kalman.setTransition_matrix(new Matrix(aTransMatrix));
                // The posterior error covariance starts as an identity matrix, which gives each of
                // the six states unit uncertainty.
                Matrix identity = kalman.getError_cov_post().identity();
                kalman.setError_cov_post(identity);
        }


        /**
         * Advances the filter one step with the transition matrix. In each tick it runs before
         * runCorrection, which refines this prediction.
         */
        private void runPrediction() {
                predictedState = kalman.Predict();
        }

        private void runCorrection(double measuredAX, double measuredAY, double measuredAZ, double deltaX, double deltaY,
                                   double deltaZ) {
                // The reused 3x1 measurement receives each acceleration plus sampleNoise, so a
                // reading of 9.8 is fed in as 39.8. The delta arguments are not written into it.
                measurement.set(0, 0, sampleNoise + measuredAX);
                measurement.set(1, 0, sampleNoise + measuredAY);
                measurement.set(2, 0, sampleNoise + measuredAZ);

                // The copy is taken before Correct replaces correctedState, so previousState keeps
                // the estimate from the prior step.
                previousState = correctedState.copy();

                correctedState = kalman.Correct(measurement);

                double x1 = previousState.get(0, 0);
                double x2 = correctedState.get(0, 0);

                double xVelo1 = x1 - x2;

        }

}
