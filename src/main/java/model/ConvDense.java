/*
 * Lets a dense layer sit in a tensor network: forward passes channel 0 of the input through the
 * wrapped FeedForwardLayer and wraps the resulting column back into a one-channel tensor.
 * Parameters, saving, loading and cloning all go through the wrapped layer's W and b.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import util.FileIO;

/**
 * A FeedForwardLayer between column tensors: the input is width 1, height N, depth 1, and the
 * output is width 1, height M, depth 1.
 */
public class ConvDense implements TensorLayer{

	private FeedForwardLayer layer;
	
	public ConvDense(FeedForwardLayer layer){
		this.layer = layer;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		Matrix out = layer.forward(input.matrices[0], g);
		// Built with height 0 and no gradient, so its placeholder channel is an empty matrix; the
		// next two lines set the real height and put the dense layer's own output matrix, with its
		// gradient, in the channel slot.
		Tensor result = new Tensor(1, 0, 1, false);
		result.height = out.rows;
		result.matrices[0] = out;
		return result;
	}

	@Override
	public void resetState() {}

	@Override
	public List<Matrix> getParameters() {
		return layer.getParameters();
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		FileIO.writeMatrices(fos, getParameters());
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		FileIO.readMatrices(fis, getParameters());
	}

	@Override
	public TensorLayer clone() {
		return new ConvDense(layer.clone());
	}

}
