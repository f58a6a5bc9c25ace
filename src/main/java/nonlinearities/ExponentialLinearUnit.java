/*
 * backward returns the derivative: 1 for x > 0, else slope*e^x, which equals forward(x) + slope
 * there.
 */
package nonlinearities;

/**
 * ELU: x for x > 0, else slope*(e^x - 1).
 */
public class ExponentialLinearUnit implements Nonlinearity {

	public double slope;
	
	public ExponentialLinearUnit(double slope) {
		this.slope = slope;
	}

	@Override
	public double forward(double x) {
		return x > 0 ? x : slope * (Math.exp(x) - 1);
	}

	@Override
	public double backward(double x) {
		return x > 0 ? 1 : slope * Math.exp(x);
	}
}
