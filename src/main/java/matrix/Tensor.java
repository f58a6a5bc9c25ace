package matrix;

import java.util.Random;

/**
 * A stack of depth channels, each a matrix of height rows by width columns.
 */
public class Tensor {

	public int width;
	public int height;
	public int depth;
	public Matrix[] matrices;
	
	public Tensor(int width, int height, int depth) {
		this(width, height, depth, true);
	}
	
	/**
	 * Without gradients the channels only carry values (see Matrix).
	 */
	public Tensor(int width, int height, int depth, boolean hasGradient) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.matrices = new Matrix[depth];
		for(int i = 0; i < depth; i++) {
			// A channel is height rows by width columns, so Matrix takes height first.
			matrices[i] = new Matrix(height, width, hasGradient);
		}
	}
	
	@Override
	public Tensor clone() {
		// No gradients are needed here because every channel is replaced by a clone, which keeps
		// its own gradient if it had one.
		Tensor result = new Tensor(width, height, depth, false);
		for(int i = 0; i < depth; i++) {
			result.matrices[i] = matrices[i].clone();
		}
		return result;
	}
	
	public static Tensor rand(int width, int height, int depth, double initParamsStdDev, Random rng) {
		// Each channel is replaced by Matrix.rand, which always has a gradient.
		Tensor result = new Tensor(width, height, depth, false);
		for(int i = 0; i < depth; i++) {
			result.matrices[i] = Matrix.rand(height, width, initParamsStdDev, rng);
		}
		return result;
	}
}
