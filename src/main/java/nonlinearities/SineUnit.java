/*
 * Sine activation with derivative cos(x), so outputs stay within [-1, 1].
 */
package nonlinearities;

public class SineUnit implements Nonlinearity {

	@Override
	public double forward(double x) {
		return Math.sin(x);
	}

	@Override
	public double backward(double x) {
		return Math.cos(x);
	}
}
