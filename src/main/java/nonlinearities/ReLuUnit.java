/*
 * Plain ReLU, max(x, 0); its derivative at x = 0 is taken as 0.
 */
package nonlinearities;

public class ReLuUnit implements Nonlinearity {

	@Override
	public double forward(double x) {
		return x > 0 ? x : 0;
	}

	@Override
	public double backward(double x) {
		return x > 0 ? 1 : 0;
	}
}
