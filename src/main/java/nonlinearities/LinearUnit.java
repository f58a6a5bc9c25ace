/*
 * Identity activation: f(x) = x, so the derivative is always 1.
 */
package nonlinearities;

public class LinearUnit implements Nonlinearity {

	@Override
	public double forward(double x) {
		return x;
	}

	@Override
	public double backward(double x) {
		return 1;
	}
}
