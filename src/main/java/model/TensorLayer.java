package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * One layer of a NeuralNetwork: a step from tensor to tensor on a Graph.
 */
public interface TensorLayer {

	Tensor forward(Tensor input, Graph g) throws Exception;

	void resetState();

	/**
	 * The trainable parameters, or null for a layer that has none.
	 */
	List<Matrix> getParameters();

	/**
	 * saveState and loadState must write and read the same values in the same order.
	 */
	void saveState(DataOutputStream fos) throws Exception;

	void loadState(DataInputStream fis) throws Exception;

	TensorLayer clone();

}
