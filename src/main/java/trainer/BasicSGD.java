/*
 * Momentum descent: each cell's velocity is momentum times its old value plus learningRate times
 * the gradient, and the weight moves by minus that velocity; momentum 0 gives plain SGD.
 */
package trainer;

import matrix.Matrix;

/**
 * Gradient descent with momentum.
 */
public class BasicSGD extends Optimizer {

    private double momentum;

    public BasicSGD(double momentum) {
        this.momentum = momentum;
    }

    @Override
    protected int stateCount() {
        return 1;
    }

    @Override
    protected void update(Matrix m, double[][] state, double learningRate, long step) {
        double[] velocity = state[0];
        for (int i = 0; i < m.w.length; i++) {
            // E.g. momentum 0.9, velocity 1, rate 0.1, gradient 2 gives 0.9 + 0.2 = 1.1.
            velocity[i] = momentum * velocity[i] + learningRate * m.dw[i];
            m.w[i] -= velocity[i];
        }
    }
}
