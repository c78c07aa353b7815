package com.dratetro.cps.filter;

import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.jama.Matrix;

public class PositionKalman
{

	JKalman kalman;
	Matrix lastState, prediction, measurement, corrected;

	// stores the last point position for reference to measure next displacement
	LatLong lastLatLong = null;

	public PositionKalman()
	{
		// initKalman uses fixed sizes of 4 and 2. Any exception is discarded, which would leave
		// kalman null.
		try
		{
			initKalman();			
		} catch (Exception e)
		{		
		}
	}

	private void initKalman() throws Exception
	{
		//  constant velocity:
        //
        //  x(2) = x(1) + v(1) * dt
        //  x(3) = x(2) + v(2) * dt
        //  
        //  v(2) = v(1)
        //
        //  here's how this process model will look like in a matrix:
        //
        //  x    1  0 dt 0    x     w0
        //  y  = 0  1  0 dt * y  + w1
        //  u    0  0  1 0    u     w2
        //  v    0  0  0 1    v     w3
		
		this.kalman = new JKalman(4, 2); //state(x, y, dx, dy), measurement(x, y)
		this.prediction = new Matrix(4, 1); //state
		this.corrected = new Matrix(4, 1); //corrected state
		this.measurement = new Matrix(2,1); //measurement matrix
        // The measurement vector is overwritten on every update, so these zeros are only its
        // starting values.
        this.measurement.set(0, 0, 0); //set initial state/position to process measurements
        this.measurement.set(1, 0, 0);
        
        // dt is fixed at 0.2 per update. A velocity of 5 moves the position by 1 each step.
        double[][] tran = {{1,0,.2,0},{0,1,0,.2},{0,0,1,0},{0,0,0,1}};
        this.kalman.setTransition_matrix(new Matrix(tran));

        this.kalman.setError_cov_post(this.kalman.getError_cov_post().identity());   
	}

	private void predict()
	{
		this.prediction = this.kalman.Predict();
	}

	// dx and dy are currently not used as measurements
	private void update(double x, double y, double dx, double dy)
	{
		// Predict must run before Correct so that the correction uses this step's prior.
		this.predict();

		this.measurement.set(0, 0, x);
		this.measurement.set(1, 0, y);

		// Keeps the previous corrected state before it is replaced.
		this.lastState = this.corrected.copy();

		this.corrected = this.kalman.Correct(this.measurement);
	}

	// Get the predicted position
	public LatLong getPrediction()
	{
		// Returns the corrected position (the first two state entries), not the raw prediction.
		// Before any update it reflects the initial corrected matrix.
		return new LatLong(this.corrected.get(0, 0), this.corrected.get(1, 0));
	}

	public void updateWithData(LatLong latLong)
	{
		double lat = latLong.latitude;
		double lon = latLong.longitude;
		double dLat; // delta lat from last reading
		double dLon; // delta lon from last reading
		// calculate delta lat/long from reference points
		if(this.lastLatLong!=null)
		{
			// get delta lat/long from last reading
			dLat = lat - this.lastLatLong.latitude;
			dLon = lon - this.lastLatLong.longitude;
		}
		else
		{
			// On the first reading there is no reference point, so the deltas equal the absolute
			// coordinates.
			dLat=lat;
			dLon=lon;
		}
		// update lastLatLong as the current reading
		this.lastLatLong = latLong;
		// update the position
		this.update(lat, lon, dLat, dLon);
	}
}
