package model;

import pelnotec.Graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import nonlinearities.Nonlinearity;

/**
 * A dense layer f(W*input + b) on column vectors: W is outputDimension x inputDimension.
 */
public class FeedForwardLayer {

	private Matrix W;
	private Matrix b;
	private Nonlinearity f;
	
	public FeedForwardLayer(int inputDimension, int outputDimension, Nonlinearity f, double initParamsStdDev, Random rng) {
		// W gets random values and b starts at zero.
		this(Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng), new Matrix(outputDimension, 1), f);
	}
	
	private FeedForwardLayer(Matrix W, Matrix b, Nonlinearity f) {
		this.W = W;
		this.b = b;
		this.f = f;
	}
	
	/**
	 * The input is an inputDimension x 1 column; the result is outputDimension x 1.
	 */
	public Matrix forward(Matrix input, Graph g) throws Exception {
		// mul requires input to have inputDimension rows; the product then has outputDimension
		// cells, matching b for add.
		return g.nonlin(f, g.add(g.mul(W, input), b));
	}
	
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		// W comes before b, the order in which ConvDense saves and loads them.
		result.add(W);
		result.add(b);
		return result;
	}
	
	@Override
	public FeedForwardLayer clone() {
		return new FeedForwardLayer(W.clone(), b.clone(), f);
	}
	
}
