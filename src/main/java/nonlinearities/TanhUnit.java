/*
 * Hyperbolic tangent; the derivative 1 - tanh(x)^2 is computed from the input x.
 */
package nonlinearities;

public class TanhUnit implements Nonlinearity {

	@Override
	public double forward(double x) {
		return Math.tanh(x);
	}

	@Override
	public double backward(double x) {
		return 1 - Math.tanh(x) * Math.tanh(x);
	}
}
