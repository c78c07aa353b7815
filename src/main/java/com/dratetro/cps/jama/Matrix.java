package com.dratetro.cps.jama;

/**
 * The matrix type of the Kalman filters (JKalman's bundled jama.Matrix): JAMA's Matrix
 * (gov.nist.math:jama) with the extra members the filters call, each handing the work to JAMA.
 */
public class Matrix extends Jama.Matrix {

	public Matrix(int m, int n) {
		super(m, n);
	}

	public Matrix(double[][] a) {
		super(a);
	}

	private static Matrix of(Jama.Matrix x) {
		return new Matrix(x.getArray());
	}

	public static Matrix identity(int m, int n) {
		return of(Jama.Matrix.identity(m, n));
	}

	/** m x n matrix with d on the diagonal. */
	public static Matrix identity(int m, int n, double d) {
		return of(Jama.Matrix.identity(m, n).timesEquals(d));
	}

	/** Identity of this matrix's size. */
	public Matrix identity() {
		return identity(getRowDimension(), getColumnDimension());
	}

	/** alpha * this * b + beta * c */
	public Matrix gemm(Jama.Matrix b, Jama.Matrix c, double alpha, double beta) {
		return of(super.times(b).timesEquals(alpha).plusEquals(c.times(beta)));
	}

	@Override
	public Matrix times(Jama.Matrix b) {
		return of(super.times(b));
	}

	@Override
	public Matrix transpose() {
		return of(super.transpose());
	}

	/** X with this * X = b (least squares if this is not square). */
	@Override
	public Matrix solve(Jama.Matrix b) {
		return of(super.solve(b));
	}

	@Override
	public Matrix copy() {
		return of(super.copy());
	}
}
