/*
 * Reshapes without parameters: forward checks the input shape, copies channel d into the block of
 * one column starting at d*width*height, and records a backward step that adds the column's
 * gradients back into each channel. Its three sizes are all it saves and loads.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * The reverse of ConvExpand: width x height x depth becomes a column tensor of
 * width*height*depth values, channel d's row r, column c at d*width*height + r*width + c.
 */
public class ConvFlatten implements TensorLayer{

	private int width;
	private int height;
	private int depth;
	
	public ConvFlatten(int width, int height, int depth){
		this.width = width;
		this.height = height;
		this.depth = depth;
	}
	
	@Override
	public Tensor forward(final Tensor input, Graph g) throws Exception {
		// Guards the copy: a mismatched input would read or write past the blocks the output
		// column expects.
		if(input.width != width || input.height != height || input.depth != depth){
			throw new Exception("ConvFlatten: expected " + width + "x" + height + "x" + depth + ", got "
					+ input.width + "x" + input.height + "x" + input.depth);
		}
		final int size = width*height;
		// Width 1, height width*height*depth, depth 1; e.g. 4x4x8 gives a 128x1 column. It has
		// gradients, so the backward step can read flat.dw.
		final Tensor out = new Tensor(1, size*depth, 1);
		final Matrix flat = out.matrices[0];
		for(int d = 0; d < depth; d++){
			System.arraycopy(input.matrices[d].w, 0, flat.w, d*size, size);
		}
		g.addBackprop(new Runnable(){
			public void run(){
				for(int d = 0; d < depth; d++){
					double[] dw = input.matrices[d].dw;
					for(int i = 0; i < size; i++){
						// Each input channel must carry a gradient array, since its dw is written
						// here.
						dw[i] += flat.dw[d*size+i];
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
		fos.writeInt(width);
		fos.writeInt(height);
		fos.writeInt(depth);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		width = fis.readInt();
		height = fis.readInt();
		depth = fis.readInt();
	}

	@Override
	public TensorLayer clone() {
		return new ConvFlatten(width, height, depth);
	}

}
