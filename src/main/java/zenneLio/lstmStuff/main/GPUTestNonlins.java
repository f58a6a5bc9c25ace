/*
 * Times a convolutional layer's forward pass on an OpenCL graph. The device is the first match for
 * the platform and device name hints given as arguments, defaulting to "AMD" and "Tahiti". It
 * builds a random 64×64 input with 128 channels and a 4×4, stride-2 ConvLayer with 128 outputs. It
 * then calls forward repeatedly for about 20 seconds, prints the elapsed milliseconds, cleans up
 * the graph and exits.
 */
package zenneLio.lstmStuff.main;

import pelnotec.GPUGraph;

import java.util.Random;
import java.util.UUID;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvLayer;

import nonlinearities.LinearUnit;

import util.CLUtils;

//Benchmarks a ConvLayer on OpenCL and compares fullConv gradients with a plain convolution
public class GPUTestNonlins {

	public static void main(String[] args) {
		try {
			Random rng = new Random();
			// If no device matches, indexing [0] throws and the catch below exits with status 1.
			GPUGraph gg = CLUtils.createGraph(CLUtils.findDevice(args.length > 0 ? args[0] : "AMD", args.length > 1 ? args[1] : "Tahiti")[0], false);
			
			UUID parameterUUID = UUID.randomUUID();
			
			{
				gg.forceKeepParameters(true);
				Tensor in = Tensor.rand(64, 64, 128, 0.1, rng);
				Matrix filters[] = new Matrix[128*128];
				for(int i = 0; i < filters.length; i++) {
					filters[i] = Matrix.rand(4, 4, 0.1, rng);
				}
				
				//Clone the filters for the reference convolution
				Matrix filtersClone[] = new Matrix[128*128];
				for(int i = 0; i < filters.length; i++) {
					filtersClone[i] = filters[i].clone();
				}
				Matrix bias = Matrix.uniform(128, 1, 0.00);
				
				ConvLayer cl = new ConvLayer(64, 64, 128, 4, 4, 128, 2, 1, new LinearUnit(), 0.1, rng, true, true, 4);
				long startTimee = System.currentTimeMillis();
				// The limit is 20 × 1024 = 20480 ms. Time is checked only between calls, so the
				// total can exceed it by one forward pass.
				while(System.currentTimeMillis() - startTimee <= 20 * 1024) {
					cl.forward(in, gg);
				}
				System.err.println(System.currentTimeMillis() - startTimee);
				gg.cleanUp();
				System.exit(0);
				
				
				
				LinearUnit lin = new LinearUnit();
				Tensor in2 = in.clone();
				Tensor res2 = null;
				Tensor res1 = null;
				
				
				
				// Both paths get the same input values, filter copies and stride/padding
				// arguments. The same random output gradients are then written to both, so after
				// backward the input gradients of channel 12 are compared. Differences above 1e-3
				// go to stderr.
				res1 = gg.fullConv(true, 1, 2, 128, in, bias, filters, lin, parameterUUID);
				res2 = gg.convolution(1, 2, 128, in2, filtersClone);
				for(int i = 0; i < res1.depth; i++) {
					Matrix m1 = res1.matrices[i];
					Matrix m2 = res2.matrices[i];
					for(int j = 0; j < m1.dw.length; j++) {
						m1.dw[j] = m2.dw[j] = rng.nextGaussian() * 0.1;
					}
				}
				gg.backward();
				Matrix m1, m2;
				
				m1 = in.matrices[12];
				m2 = in2.matrices[12];
				for(int i = 0; i < m1.rows; i++) {
					for(int j = 0; j < m1.cols; j++) {
						double d1 = m1.getDW(i, j);
						double d2 = m2.getDW(i, j);
						if(Math.abs(d1 - d2) > 1.0e-3) {
							System.err.print("\t" + String.format("%.4f", d1));
							Thread.sleep(8);
						}else {
							System.out.print("\t" + String.format("%.4f", d1));
						}
					}
					System.out.println();
				}
				Thread.sleep(128);
				
				
				
				long timer2 = 0;
				// Times 32 fullConv calls in nanoseconds, reusing the stored reference gradients
				// for each backward pass. The result is printed in milliseconds.
				for(int i = 0; i < 32; i++) {
					System.err.println(i);
					long startTime = System.nanoTime();
					res1 = gg.fullConv(true, 1, 2, 128, in, bias, filters, lin, parameterUUID);
					timer2 += System.nanoTime() - startTime;
					
					for(int i2 = 0; i2 < res1.depth; i2++) {
						m1 = res1.matrices[i2];
						m2 = res2.matrices[i2];
						System.arraycopy(m2.dw, 0, m1.dw, 0, m2.dw.length);
					}
					gg.backward();
				}
				
				gg.forceKeepParameters(false);
				gg.cleanUp();
				System.out.println(timer2 / 1000 / 1000);
				System.exit(0);
			}
		}catch(Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
}
