package matrix;

import java.util.Random;

/**
 * A dense matrix of values and their gradients, stored row-major: cell (r, c) is at r*cols + c.
 */
public class Matrix {

	public int rows;
	public int cols;
	public double[] w;
	public double[] dw;
	
	public Matrix(int rows, int cols) {
		this(rows, cols, true);
	}
	
	/**
	 * Without a gradient dw stays null; such a matrix only carries values.
	 */
	public Matrix(int rows, int cols, boolean hasGradient) {
		this.rows = rows;
		this.cols = cols;
		// Both arrays hold rows*cols cells; e.g. 2 x 3 gives six cells, with cell (1, 2) at index
		// 5.
		this.w = new double[rows*cols];
		this.dw = hasGradient ? new double[rows*cols] : null;
	}
	
	public double getW(int row, int col) {
		return w[row*cols+col];
	}
	
	public void setW(int row, int col, double val) {
		w[row*cols+col] = val;
	}
	
	public double getDW(int row, int col) {
		return dw[row*cols+col];
	}
	
	@Override
	public Matrix clone() {
		// The copy has a gradient exactly when this matrix does, and copies values and gradients
		// alike.
		Matrix result = new Matrix(rows, cols, dw != null);
		System.arraycopy(w, 0, result.w, 0, w.length);
		if(dw != null) {
			System.arraycopy(dw, 0, result.dw, 0, dw.length);
		}
		return result;
	}
	
	public static Matrix rand(int rows, int cols, double initParamsStdDev, Random rng) {
		Matrix result = new Matrix(rows, cols);
		for(int i = 0; i < result.w.length; i++) {
			// Normal values with mean 0, scaled to the given standard deviation.
			result.w[i] = rng.nextGaussian() * initParamsStdDev;
		}
		return result;
	}
	
	public static Matrix uniform(int rows, int cols, double s) {
		Matrix result = new Matrix(rows, cols);
		for(int i = 0; i < result.w.length; i++) {
			// Every cell is set to s, and the gradient starts at zero.
			result.w[i] = s;
		}
		return result;
	}
}
