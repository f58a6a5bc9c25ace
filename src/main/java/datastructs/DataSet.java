/*
 * Holds a list of training sequences together with the shapes of the model's input and output;
 * subclasses supply a report on a model and the nonlinearity the model's output units should use.
 * TensorDimensions is a width, height and depth triple that only its constructor sets.
 */
package datastructs;

import java.util.List;
import java.util.Random;

import model.NeuralNetwork;

import nonlinearities.Nonlinearity;

/**
 * Training data with the shapes of the model's input and output.
 */
public abstract class DataSet {

	/**
	 * Not initialized here, so it stays null until something assigns it.
	 */
	public List<DataSequence> training;
	public TensorDimensions inputDimension;
	public TensorDimensions outputDimension;
	
	public abstract void DisplayReport(NeuralNetwork model, Random rng) throws Exception;
	
	public abstract Nonlinearity getModelOutputUnitToUse();
	
	public static class TensorDimensions {
		
		private int width;
		private int height;
		private int depth;
		
		public TensorDimensions(int width, int height, int depth) {
			this.width = width;
			this.height = height;
			this.depth = depth;
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public int getDepth() {
			return depth;
		}
	}
}
