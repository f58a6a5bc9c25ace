package nonlinearities;

/**
 * An activation function: forward gives f(x), backward its derivative f'(x) at the same input x.
 */
public interface Nonlinearity {
	double forward(double x);
	/**
	 * Graph.nonlin passes the original input here, not f(x).
	 */
	double backward(double x);
}
