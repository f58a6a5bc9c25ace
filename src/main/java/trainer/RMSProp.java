/*
 * Per-cell adaptive step: the clipped gradient's square feeds a decaying average kept in the one
 * state array, and the weight moves by the rate times the clipped gradient over that average's
 * root.
 */
package trainer;

import matrix.Matrix;

/**
 * Scales each gradient, clipped to [-gradientClipValue, gradientClipValue], by the root of a
 * decaying mean of its squares.
 */
public class RMSProp extends Optimizer {

    private double decayRate;
    private double gradientClipValue;
    private double epsilon;

    public RMSProp(double decayRate, double gradientClipValue, double epsilon) {
        this.decayRate = decayRate;
        this.gradientClipValue = gradientClipValue;
        this.epsilon = epsilon;
    }

    @Override
    protected int stateCount() {
        return 1;
    }

    @Override
    protected void update(Matrix m, double[][] state, double learningRate, long step) {
        double[] cache = state[0];
        for (int i = 0; i < m.w.length; i++) {
            // Clipping comes first, so the cache sees clipped values too; e.g. clip 5 turns a
            // gradient of 12 into 5.
            double g = Math.max(-gradientClipValue, Math.min(gradientClipValue, m.dw[i]));
            cache[i] = decayRate * cache[i] + (1 - decayRate) * g * g;
            // epsilon sits inside the root, keeping the divisor above zero while the cache is
            // still zero.
            m.w[i] -= learningRate * g / Math.sqrt(cache[i] + epsilon);
        }
    }
}
