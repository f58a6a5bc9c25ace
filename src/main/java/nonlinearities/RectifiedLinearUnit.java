/*
 * Leaky ReLU whose derivative is 1 above zero and slope at or below it, including x = 0; slope 0
 * gives plain ReLU.
 */
package nonlinearities;

/**
 * Leaky ReLU: x for x > 0, else slope*x.
 */
public class RectifiedLinearUnit implements Nonlinearity {

	public double slope;
	
	public RectifiedLinearUnit(double slope) {
		this.slope = slope;
	}

	@Override
	public double forward(double x) {
		return x > 0 ? x : slope * x;
	}

	@Override
	public double backward(double x) {
		return x > 0 ? 1 : slope;
	}
}
