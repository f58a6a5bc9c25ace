/*
 * Runs a tensor through each layer in turn on the same Graph, so every step a layer records lands
 * on that graph. resetState and getParameters fan out to the layers; parameters come back in layer
 * order, and layers returning null are skipped.
 */
package model;

import pelnotec.Graph;

import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Layers run in the order they were added.
 */
public class NeuralNetwork {

	public List<TensorLayer> layers = new ArrayList<TensorLayer>();
	
	/**
	 * The number of optimizer updates this network has taken.
	 */
	public long t = 0;
	
	public NeuralNetwork(){
	}
	
	public void addLayer(TensorLayer layer){
		layers.add(layer);
	}
	
	public Tensor forward(Tensor input, Graph g) throws Exception {
		Tensor result = input;
		for(TensorLayer layer : layers){
			result = layer.forward(result, g);
		}
		return result;
	}
	
	public void resetState() {
		for(TensorLayer layer : layers){
			layer.resetState();
		}
	}
	
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		for(TensorLayer layer : layers){
			List<Matrix> params = layer.getParameters();
			if(params != null){
				result.addAll(params);
			}
		}
		return result;
	}
	
}
