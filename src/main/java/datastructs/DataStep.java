package datastructs;

import matrix.Tensor;

/**
 * One input and its target output; the target may be null.
 */
public class DataStep {

	public Tensor input;
	public Tensor targetOutput;
	
	/**
	 * Both tensors are stored as given, without copying.
	 */
	public DataStep(Tensor input, Tensor targetOutput) {
		this.input = input;
		this.targetOutput = targetOutput;
	}
}
