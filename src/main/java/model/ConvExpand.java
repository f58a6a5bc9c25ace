/*
 * Reshapes without parameters: forward copies each channel-sized block of the input column into
 * its own channel and records a backward step that adds each channel's gradients back into the
 * matching slots of the input. Its four sizes are all it saves and loads.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Reshapes a column tensor of inputSize values into width x height x depth. Value
 * d*width*height + r*width + c becomes row r, column c of channel d.
 */
public class ConvExpand implements TensorLayer{

	private int inputSize;
	private int width;
	private int height;
	private int depth;
	
	public ConvExpand(int inputSize, int width, int height, int depth){
		this.inputSize = inputSize;
		this.width = width;
		this.height = height;
		this.depth = depth;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		final Matrix in = input.matrices[0];
		// The input must hold exactly inputSize values, and inputSize must equal
		// width*height*depth; e.g. a 3x2x4 target needs 24 values.
		if(in.w.length != inputSize || inputSize != width*height*depth){
			throw new Exception("ConvExpand: expected " + inputSize + " values, got " + in.w.length);
		}
		final Tensor out = new Tensor(width, height, depth);
		final int size = width*height;
		for(int d = 0; d < depth; d++){
			// Channel d takes the block starting at d*width*height; since Matrix is row-major, the
			// block fills the channel row by row, width values per row.
			System.arraycopy(in.w, d*size, out.matrices[d].w, 0, size);
		}
		g.addBackprop(new Runnable(){
			public void run(){
				for(int d = 0; d < depth; d++){
					double[] dw = out.matrices[d].dw;
					for(int i = 0; i < size; i++){
						// Adds rather than assigns, so gradients already in in.dw are kept.
						in.dw[d*size+i] += dw[i];
					}
				}
			}
		});
		return out;
	}

	@Override
	public void resetState() {}

	@Override
	public List<Matrix> getParameters() {
		// Null tells NeuralNetwork.getParameters that this layer has nothing to train.
		return null;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		fos.writeInt(inputSize);
		fos.writeInt(width);
		fos.writeInt(height);
		fos.writeInt(depth);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		inputSize = fis.readInt();
		width = fis.readInt();
		height = fis.readInt();
		depth = fis.readInt();
	}

	@Override
	public TensorLayer clone() {
		return new ConvExpand(inputSize, width, height, depth);
	}

}
