package com.dratetro.cps.filter;

import com.dratetro.cps.jama.Matrix;

/**
 * Linear Kalman filter built on Matrix. Call Predict before each Correct, because Correct reads
 * statePre and errorCovPre from the last Predict.
 */
public class JKalman {
	int dynamParams;
	int measureParams;
	int controlParams;
	
	Matrix errorCovTemp; //temporary matrices
	Matrix hErrorCovPre;
	Matrix innovationCov;
	Matrix gainTransposeTemp;
	Matrix innovation;

	Matrix statePre; // predicted state [x'(k) = A * x(k-1) + B * u(k)], x(k) = x'(k) + K(k) * (z(k) - H * x'(k))
	Matrix statePost; // corrected state (x(k-1)) [x(k) = x'(k) + K(k) * (z(k) - H * x'(k))]
	Matrix transitionMatrix; // state transition matrix (A)
	Matrix controlMatrix; // control matrix (B) (not used if there is no control)
	Matrix measurementMatrix; // measurement matrix (H)
	Matrix processNoiseCov; // process noise covariance matrix (Q), W represents how much the prediction should be trusted (if the process is nearly linear)
	Matrix measurementNoiseCov; // measurement noise covariance matrix (R), V represents how much we should trust the measurement.
	Matrix errorCovPre; // priori error estimate covariance matrix (P'(k)): P'(k) = A * P(k-1) * At + Q
	Matrix gain; // Kalman gain matrix (K(k)): K(k) = P'(k) * Ht * inv(H * P'(k) * Ht + R)
	Matrix errorCovPost; // posteriori error estimate covariance matrix (P(k)):  P(k) = (I - K(k) * H) * P'(k)
	
	/**
	 * No control input: controlParams is 0, so controlMatrix stays null.
	 */
	public JKalman(int dynamParams, int measureParams) throws Exception {
		this(dynamParams, measureParams, 0);
	}
        
	public JKalman(int dynamParams, int measureParams, int controlParams)  throws Exception {
		// Zero or negative sizes are rejected. A negative controlParams is replaced by
		// dynamParams, while 0 leaves controlMatrix null.
		if (dynamParams <= 0 || measureParams <= 0)
			throw new IllegalArgumentException("Kalman filter: Illegal dimensions.");
		if (controlParams < 0) controlParams = dynamParams; // assuming there's a control
		this.dynamParams = dynamParams;
		this.measureParams = measureParams;
		this.controlParams = controlParams;
		// statePost starts as a new dynamParams x 1 matrix and errorCovPost as identity, so the
		// first Predict works from these values.
		statePre = new Matrix(this.dynamParams, 1); 
		statePost = new Matrix(this.dynamParams, 1); 
		transitionMatrix = Matrix.identity(this.dynamParams, this.dynamParams); 
		processNoiseCov = Matrix.identity(this.dynamParams, this.dynamParams, 1e-3);
		measurementMatrix = Matrix.identity(this.measureParams, this.dynamParams); 
		measurementNoiseCov = Matrix.identity(this.measureParams, this.measureParams, 1e-1);
		errorCovPre = new Matrix(this.dynamParams, this.dynamParams);
		errorCovPost = Matrix.identity(this.dynamParams, this.dynamParams);
		gain = new Matrix(this.dynamParams, this.measureParams);
		if (this.controlParams > 0) controlMatrix = new Matrix(this.dynamParams, this.controlParams);
		else controlMatrix = null;
		// temp
		errorCovTemp = new Matrix(this.dynamParams, this.dynamParams);
		hErrorCovPre = new Matrix(this.measureParams, this.dynamParams);
		innovationCov = new Matrix(this.measureParams, this.measureParams);
		gainTransposeTemp = new Matrix(this.measureParams, this.dynamParams);
		innovation = new Matrix(this.measureParams, 1);
	}
	
	/**
	 * @param control	control input (not used if there is no control) 
	 * @return estimated state
	 */
	public Matrix Predict(Matrix control)
	{		
        // project the state ahead
        // x(k) = A * x(k-1) + B * u(k)
        statePre = transitionMatrix.times(statePost);

        // The control term is added only when a control vector is given and controlParams is
        // positive. Otherwise statePre stays A * x(k-1).
        if ((control != null) && (controlParams>0))
        	statePre = controlMatrix.gemm(control, statePre, 1.0, 1.0);

        // estimate error covariance
        // P(k) = A*P(k-1)*At + Q
        errorCovTemp = transitionMatrix.times(errorCovPost);
        // With alpha and beta both 1, gemm yields P'(k) = (A * P(k-1)) * At + Q.
        errorCovPre = errorCovTemp.gemm(transitionMatrix.transpose(), processNoiseCov, 1.0, 1.0);
        return statePre;
	}

	/**
	 * note: The Matrix.gemm() method performs the matrix multiplication and sum: C(new) = alpha * A * B + beta * C(old)
	 * @return estimated state
	 */
	public Matrix Predict() {
		// Same as Predict(null): no control term is applied.
		return Predict(null);
	}

	/**
	 * Corrects the state using the given measurements
	 * @param measurement	measured system parameters
	 * @return corrected state
	 */
	public Matrix Correct(Matrix measurement)
    {
        // temp2 = H*P'(k)
        hErrorCovPre = measurementMatrix.times(errorCovPre);
        // temp3 = temp2*Ht + R
        innovationCov = hErrorCovPre.gemm(measurementMatrix.transpose(), measurementNoiseCov, 1, 1);
        
        // K(k) = temp2*inv(temp3)  ==>  temp3 * K(k)' = temp2'
        // K(k) = P'(k) * Ht * inv(H*P'(k)*Ht+R)
        gainTransposeTemp = innovationCov.solve(hErrorCovPre);
        // solve returns X with S * X = H * P'(k), where S = H*P'(k)*Ht + R. S and P'(k) are
        // symmetric covariances, so Xt = P'(k) * Ht * inv(S) is the gain.
        gain = gainTransposeTemp.transpose();
      
        // y(k) = z(k) - H*x'(k)  ==>  Innovation
        innovation = measurementMatrix.gemm(statePre, measurement, -1, 1);
        // x(k) = x'(k) + K(k)*y(k)
        statePost = gain.gemm(innovation, statePre, 1, 1);
        
        // P(k) = P'(k) - K(k)*temp2
        errorCovPost = gain.gemm(hErrorCovPre, errorCovPre, -1, 1);
        
        // Both statePost and errorCovPost are replaced, so the next Predict starts from this
        // correction.
        return statePost;
    }

	/**
	 * The getters return the filter's own matrices.
	 */
	public Matrix getControl_matrix() {
		return controlMatrix;
	}

	public Matrix getError_cov_post() {
		return errorCovPost;
	}

	public Matrix getError_cov_pre() {
		return errorCovPre;
	}

	public Matrix getGain() {
		return gain;
	}

	public Matrix getMeasurement_matrix() {
		return measurementMatrix;
	}

	public Matrix getMeasurement_noise_cov() {
		return measurementNoiseCov;
	}

	public Matrix getProcess_noise_cov() {
		return processNoiseCov;
	}

	public Matrix getState_post() {
		return statePost;
	}

	public Matrix getState_pre() {
		return statePre;
	}

	public Matrix getTransition_matrix() {
		return transitionMatrix;
	}

	/**
	 * The setters store the given reference without copying, so later changes by the caller affect
	 * the filter. Sizes are not checked and must fit dynamParams and measureParams.
	 */
	public void setControl_matrix(Matrix control_matrix) {
		this.controlMatrix = control_matrix;
	}

	public void setError_cov_post(Matrix error_cov_post) {
		this.errorCovPost = error_cov_post;
	}

	public void setError_cov_pre(Matrix error_cov_pre) {
		this.errorCovPre = error_cov_pre;
	}

	public void setGain(Matrix gain) {
		this.gain = gain;
	}

	public void setMeasurement_matrix(Matrix measurement_matrix) {
		this.measurementMatrix = measurement_matrix;
	}

	public void setMeasurement_noise_cov(Matrix measurement_noise_cov) {
		this.measurementNoiseCov = measurement_noise_cov;
	}

	public void setProcess_noise_cov(Matrix process_noise_cov) {
		this.processNoiseCov = process_noise_cov;
	}

	public void setState_post(Matrix state_post) {
		this.statePost = state_post;
	}

	public void setState_pre(Matrix state_pre) {
		this.statePre = state_pre;
	}

	public void setTransition_matrix(Matrix transition_matrix) {
		this.transitionMatrix = transition_matrix;
	}

}
