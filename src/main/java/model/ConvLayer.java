package model;

import pelnotec.GPUGraph;
import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;

import util.FileIO;

/**
 * A convolution over all input channels plus one bias per output channel, then f. Filter
 * o*inputDepth + d joins input channel d to output channel o. A GPUGraph runs it as one fullConv;
 * a plain Graph splits the output channels over cores threads.
 */
public class ConvLayer implements TensorLayer{

	private int inputWidth, inputHeight, inputDepth;
	private int filterWidth, filterHeight, outputDepth;
	private int stride, pad;
	private Nonlinearity f;
	// Every caller passes true for both; they choose nothing here.
	private boolean option1, option2;
	private int cores;
	/**
	 * inputDepth*outputDepth filters of filterHeight x filterWidth, and an outputDepth x 1 bias.
	 */
	private Matrix[] filters;
	private Matrix bias;
	/**
	 * Names this layer's parameters, e.g. for the buffers a GPUGraph keeps.
	 */
	private UUID uuid = UUID.randomUUID();
	
	/**
	 * The output is ((inputWidth+2*pad-filterWidth)/stride+1) wide, likewise high, and
	 * outputDepth deep. cores below 1 means one thread.
	 */
	public ConvLayer(int inputWidth, int inputHeight, int inputDepth, int filterWidth, int filterHeight, int outputDepth, int stride, int pad,
			Nonlinearity f, double initParamsStdDev, Random rng, boolean option1, boolean option2, int cores){
		// The filters get random values and the bias starts at zero.
		this(inputWidth, inputHeight, inputDepth, filterWidth, filterHeight, outputDepth, stride, pad, f, option1, option2, cores,
				randomFilters(inputDepth*outputDepth, filterHeight, filterWidth, initParamsStdDev, rng), new Matrix(outputDepth, 1));
	}
	
	/**
	 * Uses the arrays it is given; clone passes in copies.
	 */
	private ConvLayer(int inputWidth, int inputHeight, int inputDepth, int filterWidth, int filterHeight, int outputDepth, int stride, int pad,
			Nonlinearity f, boolean option1, boolean option2, int cores, Matrix[] filters, Matrix bias){
		this.inputWidth = inputWidth;
		this.inputHeight = inputHeight;
		this.inputDepth = inputDepth;
		this.filterWidth = filterWidth;
		this.filterHeight = filterHeight;
		this.outputDepth = outputDepth;
		this.stride = stride;
		this.pad = pad;
		this.f = f;
		this.option1 = option1;
		this.option2 = option2;
		this.cores = cores;
		this.filters = filters;
		this.bias = bias;
	}
	
	private static Matrix[] randomFilters(int count, int rows, int cols, double initParamsStdDev, Random rng){
		Matrix[] result = new Matrix[count];
		for(int i = 0; i < count; i++){
			result[i] = Matrix.rand(rows, cols, initParamsStdDev, rng);
		}
		return result;
	}
	
	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		if(g instanceof GPUGraph){
			// On this path the input depth check below is not applied.
			return ((GPUGraph) g).fullConv(true, pad, stride, outputDepth, input, bias, filters, f, uuid);
		}
		// A wrong input depth would pick the wrong filter as o*inputDepth + d.
		if(input.depth != inputDepth){
			throw new Exception("ConvLayer: expected " + inputDepth + " input channels, got " + input.depth);
		}
		final Tensor conv = convolve(input, g);
		// The bias is added in place: the convolution's backward step reads only the output's
		// gradients, which are also the gradients of the biased values.
		for(int o = 0; o < outputDepth; o++){
			double[] w = conv.matrices[o].w;
			double b = bias.w[o];
			for(int i = 0; i < w.length; i++){
				w[i] += b;
			}
		}
		// Each bias gradient is the sum of its channel's output gradients; e.g. a 3 x 3 output
		// with every gradient 0.5 gives 4.5. Steps run newest first, so f's step fills these
		// gradients before this step reads them.
		g.addBackprop(new Runnable(){
			public void run(){
				for(int o = 0; o < outputDepth; o++){
					double[] dw = conv.matrices[o].dw;
					double sum = 0;
					for(int i = 0; i < dw.length; i++){
						sum += dw[i];
					}
					bias.dw[o] += sum;
				}
			}
		});
		// With a linear f, the biased convolution is returned as it is and no extra step is
		// recorded.
		if(f instanceof LinearUnit){
			return conv;
		}
		// The slots are filled with nonlin outputs, and each one records its own backward step.
		Tensor out = channels(conv.width, conv.height, outputDepth);
		for(int o = 0; o < outputDepth; o++){
			out.matrices[o] = g.nonlin(f, conv.matrices[o]);
		}
		return out;
	}
	
	/**
	 * The convolution without bias. Each thread takes a contiguous range of output channels and
	 * records on a graph of its own; one step on g runs those graphs' steps in channel order, so
	 * the sums are the same for any number of threads.
	 */
	private Tensor convolve(final Tensor input, final Graph g) throws Exception {
		// At most one thread per output channel; e.g. cores 8 with outputDepth 3 gives 3 threads,
		// and cores 0 gives 1.
		final int threads = Math.max(1, Math.min(cores, outputDepth));
		if(threads == 1){
			// With a single thread the convolution records directly on g.
			return g.convolution(pad, stride, outputDepth, input, filters);
		}
		final Graph[] graphs = new Graph[threads];
		final Tensor[] parts = new Tensor[threads];
		final Throwable[] errors = new Throwable[threads];
		Thread[] workers = new Thread[threads];
		for(int p = 0; p < threads; p++){
			final int part = p;
			// The ranges cover every channel with no gap or overlap; e.g. 10 channels on 3 threads
			// give 0-3, 3-6 and 6-10.
			final int from = p*outputDepth/threads;
			final int to = (p+1)*outputDepth/threads;
			// Each thread records on its own graph, with g's recording setting, so its steps stay
			// apart from the other threads' steps.
			graphs[p] = new Graph(g.isApplyingBackprop());
			workers[p] = new Thread(new Runnable(){
				public void run(){
					try{
						// The filters for channels from to to-1 are contiguous because a filter's
						// index is o*inputDepth + d.
						Matrix[] slice = Arrays.copyOfRange(filters, from*inputDepth, to*inputDepth);
						parts[part] = graphs[part].convolution(pad, stride, to-from, input, slice);
					}catch(Throwable t){
						// The failure is kept and rethrown on the calling thread once every thread
						// has finished.
						errors[part] = t;
					}
				}
			});
			workers[p].start();
		}
		for(int p = 0; p < threads; p++){
			// All threads are joined before any part is read.
			workers[p].join();
		}
		// The first failure in thread order is rethrown, and the rest are dropped.
		for(Throwable t : errors){
			if(t instanceof Exception){
				throw (Exception) t;
			}
			if(t instanceof Error){
				throw (Error) t;
			}
		}
		// Parts are joined in thread order, so output channel o ends up at index o.
		Tensor result = channels(parts[0].width, parts[0].height, outputDepth);
		int o = 0;
		for(Tensor part : parts){
			for(Matrix m : part.matrices){
				result.matrices[o++] = m;
			}
		}
		// A single step on g runs every local graph's backward. A failure is handed to g, which
		// throws it when g.backward() finishes.
		g.addBackprop(new Runnable(){
			public void run(){
				try{
					for(Graph local : graphs){
						local.backward();
					}
				}catch(Exception e){
					g.setBackpropException(e);
				}
			}
		});
		return result;
	}
	
	/**
	 * A tensor whose channel slots are still empty, to be filled with existing matrices.
	 */
	private static Tensor channels(int width, int height, int depth){
		// Depth 0 allocates no matrices; the empty slots are set up just below.
		Tensor result = new Tensor(width, height, 0);
		result.depth = depth;
		result.matrices = new Matrix[depth];
		return result;
	}

	@Override
	public void resetState() {}

	@Override
	public List<Matrix> getParameters() {
		// Filters come first and the bias last; saveState and loadState depend on this order.
		List<Matrix> result = new ArrayList<Matrix>(filters.length + 1);
		result.addAll(Arrays.asList(filters));
		result.add(bias);
		return result;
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
		// Deep copies, so training the copy leaves this layer's filters and bias unchanged.
		Matrix[] filtersCopy = new Matrix[filters.length];
		for(int i = 0; i < filters.length; i++){
			filtersCopy[i] = filters[i].clone();
		}
		// The copy gets a UUID of its own, so a GPUGraph never mistakes its buffers for these.
		return new ConvLayer(inputWidth, inputHeight, inputDepth, filterWidth, filterHeight, outputDepth, stride, pad, f, option1, option2, cores,
				filtersCopy, bias.clone());
	}

}
