package trainer;

import matrix.Matrix;

/**
 * Adam: bias-corrected moving means of the gradient (beta1) and of its square (beta2).
 */
public class Adam extends Optimizer {

    protected double beta1;
    protected double beta2;
    protected double epsilon;

    public Adam(double beta1, double beta2, double epsilon) {
        this.beta1 = beta1;
        this.beta2 = beta2;
        this.epsilon = epsilon;
    }

    @Override
    protected int stateCount() {
        return 2;
    }

    @Override
    protected void update(Matrix m, double[][] state, double learningRate, long step) {
        double[] mean = state[0];
        double[] squares = state[1];
        // Early means lean towards zero; e.g. beta1 0.9 at step 1 divides the mean by 0.1.
        double correction1 = 1 - Math.pow(beta1, step);
        double correction2 = 1 - Math.pow(beta2, step);
        for (int i = 0; i < m.w.length; i++) {
            double g = m.dw[i];
            mean[i] = beta1 * mean[i] + (1 - beta1) * g;
            squares[i] = beta2 * squares[i] + (1 - beta2) * g * g;
            // epsilon is added after the root and keeps the divisor above zero.
            m.w[i] -= learningRate * (mean[i] / correction1) / (Math.sqrt(divisorSquare(state, i, correction2)) + epsilon);
        }
    }

    /**
     * The mean of squares that cell i's step is divided by (its root): here bias-corrected.
     */
    protected double divisorSquare(double[][] state, int i, double correction2) {
        return state[1][i] / correction2;
    }
}
