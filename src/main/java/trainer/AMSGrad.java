package trainer;

/**
 * AMSGrad: Adam that divides by the largest mean of squares seen so far.
 */
public class AMSGrad extends Adam {

    public AMSGrad(double beta1, double beta2, double epsilon) {
        super(beta1, beta2, epsilon);
    }

    @Override
    protected int stateCount() {
        return 3;
    }

    @Override
    protected double divisorSquare(double[][] state, int i, double correction2) {
        // Keeps the running maximum of the uncorrected mean of squares, so the divisor never
        // shrinks.
        state[2][i] = Math.max(state[2][i], state[1][i]);
        return state[2][i];
    }
}
