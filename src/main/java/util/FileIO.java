package util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import matrix.Matrix;

import model.NeuralNetwork;
import model.TensorLayer;

/**
 * Saves and loads networks: the update count t, then each layer's state in layer order.
 */
public class FileIO {

    public static void saveNeuralNetwork(String path, NeuralNetwork nn) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            // There is no header or layer sizes, so the file loads only into a network with the
            // same layers in the same order.
            out.writeLong(nn.t);
            for (TensorLayer layer : nn.layers) {
                layer.saveState(out);
            }
        }
    }

    /**
     * Loads into a network already built with the layout that was saved; t is set last.
     */
    public static void loadNeuralNetwork(String path, NeuralNetwork nn) throws Exception {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            long t = in.readLong();
            for (TensorLayer layer : nn.layers) {
                layer.loadState(in);
            }
            // This is set only after every layer has loaded, so a failed load leaves t as it was,
            // though some layers may already be overwritten.
            nn.t = t;
        }
    }

    /**
     * Writes every value of the matrices, in order; readMatrices reads them back into matrices of
     * the same sizes.
     */
    public static void writeMatrices(DataOutputStream out, List<Matrix> matrices) throws Exception {
        for (Matrix m : matrices) {
            // No count or shape is written; a 2x3 matrix gives 6 doubles, 48 bytes.
            for (double v : m.w) {
                out.writeDouble(v);
            }
        }
    }

    public static void readMatrices(DataInputStream in, List<Matrix> matrices) throws Exception {
        for (Matrix m : matrices) {
            for (int i = 0; i < m.w.length; i++) {
                // This fills the existing arrays in place, so each w must already have its saved
                // length, or the following values are read out of step.
                m.w[i] = in.readDouble();
            }
        }
    }
}
