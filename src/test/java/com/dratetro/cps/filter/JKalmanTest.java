/*
 * Checks a Kalman filter by feeding it synthetic measurements one at a time, calling Predict and
 * then Correct on each step and reading the corrected state from the matrix Correct returns. One
 * case filters Gaussian noise around a constant value with a one-element state; the other tracks a
 * linear ramp with a value-and-rate state whose transition matrix carries the rate into the value.
 */
package com.dratetro.cps.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratetro.cps.jama.Matrix;

import org.junit.Test;

import java.util.Random;

public class JKalmanTest {

    /** The one-state RSSI filter as Beacon sets it up: a noisy constant reading comes out smoothed. */
    @Test
    public void smoothsANoisySeries() throws Exception {
        JKalman kalman = new JKalman(1, 1);
        kalman.setTransition_matrix(new Matrix(new double[][]{{1}}));
        kalman.setError_cov_post(kalman.getError_cov_post().identity());
        Matrix measurement = new Matrix(1, 1);
        // A fixed seed makes the noise series, and so both error sums and the threshold check, the
        // same on every run.
        Random noise = new Random(7);
        double rawError = 0, filteredError = 0, filtered = 0;
        for (int i = 0; i < 200; i++) {
            double rssi = -70 + noise.nextGaussian() * 4;
            measurement.set(0, 0, rssi);
            kalman.Predict();
            filtered = kalman.Correct(measurement).get(0, 0);
            // Errors count only from step 50, so the filter's start-up steps are left out; both
            // sums cover the same 150 samples.
            if (i >= 50) {
                rawError += Math.abs(rssi + 70);
                filteredError += Math.abs(filtered + 70);
            }
        }
        assertEquals(-70, filtered, 1.5);
        // With a standard deviation of 4, the raw mean absolute error is about 3.2 per sample, so
        // the filtered mean must stay below about 1.06.
        assertTrue("filtered " + filteredError + " vs raw " + rawError, filteredError < rawError / 3);
    }

    /** A multi-state filter (value and rate): a steady ramp is followed without lag. */
    @Test
    public void followsARampWithTheTransitionModel() throws Exception {
        JKalman kalman = new JKalman(2, 1);
        // Row 0 gives value' = value + rate and row 1 keeps the rate, so a constant rate needs no
        // measurement of its own.
        kalman.setTransition_matrix(new Matrix(new double[][]{{1, 1}, {0, 1}}));
        Matrix measurement = new Matrix(1, 1);
        Matrix state = null;
        for (int t = 0; t < 100; t++) {
            measurement.set(0, 0, 2.0 * t);
            kalman.Predict();
            state = kalman.Correct(measurement);
        }
        // At the last step t = 99 the ramp reads 2 * 99 = 198, and the rate in row 1 must have
        // settled at 2 per step.
        assertEquals(198, state.get(0, 0), 0.5);
        assertEquals(2, state.get(1, 0), 0.05);
    }
}
