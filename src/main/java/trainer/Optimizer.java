package trainer;

import java.util.IdentityHashMap;
import java.util.Map;

import matrix.Matrix;

import model.NeuralNetwork;

/**
 * Applies the mean of the gradients summed over a batch to every parameter of a model, zeroes
 * them, and counts the step in model.t. State kept for a parameter stays with its matrix, so one
 * optimizer can serve several models.
 */
public abstract class Optimizer {

    /**
     * Keyed by identity, so matrices with equal values keep separate state and a cloned layer
     * starts fresh.
     */
    private Map<Matrix, double[][]> states = new IdentityHashMap<Matrix, double[][]>();

    public void updateParameters(NeuralNetwork model, double learningRate, int batchSize) throws Exception {
        // step is 1 on a fresh model, which Adam's bias correction requires.
        long step = model.t + 1;
        for (Matrix m : model.getParameters()) {
            double[][] state = states.get(m);
            if (state == null) {
                // Zeroed state sized to the matrix, created the first time the matrix is seen; the
                // matrix must have a gradient.
                state = new double[stateCount()][m.w.length];
                states.put(m, state);
            }
            for (int i = 0; i < m.dw.length; i++) {
                // Turns the summed gradient into a mean; e.g. a batch of 4 summing to 2.0 gives
                // 0.5.
                m.dw[i] /= batchSize;
            }
            update(m, state, learningRate, step);
            for (int i = 0; i < m.dw.length; i++) {
                // Zeroed so the next batch sums from scratch.
                m.dw[i] = 0;
            }
        }
        model.t++;
    }

    /**
     * The number of arrays of per-cell state this optimizer keeps for a parameter.
     */
    protected abstract int stateCount();

    /**
     * Moves m.w against the mean gradient held in m.dw; step counts from 1.
     */
    protected abstract void update(Matrix m, double[][] state, double learningRate, long step);
}
