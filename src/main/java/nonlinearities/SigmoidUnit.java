/*
 * Logistic sigmoid; the derivative is s(x)*(1 - s(x)), computing s(x) twice.
 */
package nonlinearities;

public class SigmoidUnit implements Nonlinearity {

	@Override
	public double forward(double x) {
		return 1 / (1 + Math.exp(-x));
	}

	@Override
	public double backward(double x) {
		return forward(x) * (1 - forward(x));
	}
}
