package trainer;

import matrix.Matrix;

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
    protected void update(Matrix m, double[][] state, double learningRate, long step) {
        double[] mean = state[0];
        double[] squares = state[1];
        double[] maxSquares = state[2];
        double correction1 = 1 - Math.pow(beta1, step);
        for (int i = 0; i < m.w.length; i++) {
            double g = m.dw[i];
            mean[i] = beta1 * mean[i] + (1 - beta1) * g;
            squares[i] = beta2 * squares[i] + (1 - beta2) * g * g;
            maxSquares[i] = Math.max(maxSquares[i], squares[i]);
            m.w[i] -= learningRate * (mean[i] / correction1) / (Math.sqrt(maxSquares[i]) + epsilon);
        }
    }
}
