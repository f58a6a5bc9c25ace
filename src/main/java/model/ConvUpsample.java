/*
 * Enlarges each channel of a tensor by an integer factor, copying every input value into a square
 * block of output cells. During training it also registers a step that sums each block's gradients
 * back into the source cell. The factor is the layer's only state, and it is the one value that
 * saveState writes and loadState reads back.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Nearest neighbor upsampling. 
 * 
 *         size multiplier is how much bigger the outputs width and height
 *         are than the input.
 * 
 */
public class ConvUpsample implements TensorLayer{

	private int sizeMultiplier;
	
	/**
	 * Upsample. size multiplier is how much bigger the outputs width and height
	 * are than the input's.
	 * @param sizeMultiplier
	 */
	public ConvUpsample(int sizeMultiplier){
		this.sizeMultiplier = sizeMultiplier;
	}
	
	@Override
	public Tensor forward(final Tensor input, Graph g) throws Exception {
		// The output keeps the depth and multiplies both spatial sizes, so factor 2 turns a 3x4
		// channel into 6x8.
		final Tensor patchedTensor = new Tensor(input.width*sizeMultiplier, input.height*sizeMultiplier, input.depth);
		for(int i = 0; i < input.depth; i++){
			Matrix patchedMatrix = patchedTensor.matrices[i];
			Matrix toPatch = input.matrices[i];
			int indx1, indx2;
			for(int j = 0; j < toPatch.rows; j++){
				for(int k = 0; k < toPatch.cols; k++){
					indx1 = j*toPatch.cols+k;
					for(int j1 = 0; j1 < sizeMultiplier; j1++){
						// indx2 is the left end of block row j1 in the flat output; with factor 2
						// and 3 input columns, cell (1,2) has indx1 5 and fills output cells 16,
						// 17, 22 and 23.
						indx2 = (j*sizeMultiplier+j1)*patchedMatrix.cols+k*sizeMultiplier;
						for(int k1 = 0; k1 < sizeMultiplier; k1++){
							patchedMatrix.w[indx2+k1] = toPatch.w[indx1];
						}
					}
				}
			}
		}
		if(g.isApplyingBackprop()) {
			g.addBackprop(new Runnable(){
				public void run(){
					for(int i = 0; i < input.depth; i++){
						Matrix toReverse = patchedTensor.matrices[i];
						Matrix reversedMatrix = input.matrices[i];
						int indx1, indx2;
						for(int j = 0; j < reversedMatrix.rows; j++){
							for(int k = 0; k < reversedMatrix.cols; k++){
								indx1 = j*reversedMatrix.cols+k;
								for(int j1 = 0; j1 < sizeMultiplier; j1++){
									indx2 = (j*sizeMultiplier+j1)*toReverse.cols+k*sizeMultiplier;
									for(int k1 = 0; k1 < sizeMultiplier; k1++){
										// Gradients are added rather than assigned, so any dw the
										// input already holds is kept.
										reversedMatrix.dw[indx1] += toReverse.dw[indx2+k1];
									}
								}
							}
						}
					}
				}
			});
		}
		return patchedTensor;
	}

	@Override
	public void resetState() {}

	@Override
	public List<Matrix> getParameters() {
		return null;
	}

	@Override
	public void saveState(DataOutputStream fos) throws Exception {
		fos.writeInt(sizeMultiplier);
	}

	@Override
	public void loadState(DataInputStream fis) throws Exception {
		sizeMultiplier = fis.readInt();
	}

	@Override
	public TensorLayer clone() {
		return new ConvUpsample(sizeMultiplier);
	}

}
