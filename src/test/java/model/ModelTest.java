/*
 * Tests model layers and saving. A convolution layer must give the same outputs and gradients for
 * any core count it is given. A saved network loaded into a copy with other starting weights must
 * reproduce its update count and its output. The upsampling layer's forward copy and backward sum
 * are checked by hand.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.TanhUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelnotec.Graph;
import util.FileIO;

class ModelTest {

	@Test
	void convLayerSameForAnyCoreCount() throws Exception {
		Tensor in = Tensor.rand(5, 6, 2, 1, new Random(3));
		double[][] first = null;
		for (int cores : new int[] {1, 3}) {
			ConvLayer layer = new ConvLayer(5, 6, 2, 3, 2, 4, 2, 1, new TanhUnit(), 0.5, new Random(1), true, true, cores);
			List<Matrix> params = layer.getParameters();
			// Gives the last parameter matrix the same four fixed values in both runs.
			params.get(params.size() - 1).w = new double[] {0.1, -0.2, 0.3, -0.4};
			Tensor x = in.clone();
			Graph g = new Graph(true);
			Tensor out = layer.forward(x, g);
			for (Matrix m : out.matrices) {
				for (int i = 0; i < m.dw.length; i++) {
					// Output gradients follow a fixed sine pattern, so backward yields nonzero
					// input gradients that are identical for each core count.
					m.dw[i] = Math.sin(i + m.w[i]);
				}
			}
			g.backward();
			// Collects outputs, then input gradients, then parameter gradients; the first run's
			// arrays become the reference for the 3-core run.
			double[][] got = new double[out.depth + x.depth + params.size()][];
			int k = 0;
			for (Matrix m : out.matrices) {
				got[k++] = m.w;
			}
			for (Matrix m : x.matrices) {
				got[k++] = m.dw;
			}
			for (Matrix m : params) {
				got[k++] = m.dw;
			}
			if (first == null) {
				first = got;
			} else {
				assertArrayEquals(first, got);
			}
		}
	}

	private static NeuralNetwork net(Random rng) {
		NeuralNetwork nn = new NeuralNetwork();
		nn.addLayer(new ConvDense(new FeedForwardLayer(4, 12, new TanhUnit(), 0.5, rng)));
		nn.addLayer(new ConvExpand(12, 2, 2, 3));
		nn.addLayer(new ConvLayer(2, 2, 3, 3, 3, 2, 1, 1, new TanhUnit(), 0.5, rng, true, true, 2));
		nn.addLayer(new ConvFlatten(2, 2, 2));
		return nn;
	}

	@Test
	void saveAndLoadKeepOutputAndT(@TempDir File dir) throws Exception {
		Random rng = new Random(5);
		NeuralNetwork saved = net(rng);
		for (Matrix m : saved.getParameters()) {
			for (int i = 0; i < m.w.length; i++) {
				m.w[i] = rng.nextGaussian();
			}
		}
		saved.t = 4242;
		String path = new File(dir, "net.dat").getPath();
		FileIO.saveNeuralNetwork(path, saved);
		// Seed 6 gives different starting weights, so matching outputs show that the loaded values
		// replaced them.
		NeuralNetwork loaded = net(new Random(6));
		FileIO.loadNeuralNetwork(path, loaded);
		assertEquals(4242, loaded.t);
		Tensor in = Tensor.rand(1, 4, 1, 1, rng);
		double[] expected = saved.forward(in, new Graph(false)).matrices[0].w;
		// ConvFlatten(2, 2, 2) yields 2*2*2 = 8 values in one matrix.
		assertEquals(8, expected.length);
		assertArrayEquals(expected, loaded.forward(in, new Graph(false)).matrices[0].w);
	}

	@Test
	void convUpsampleForwardAndBackward() throws Exception {
		NeuralNetwork nn = new NeuralNetwork();
		nn.addLayer(new ConvUpsample(2));
		Tensor in = new Tensor(2, 1, 1);
		in.matrices[0].w = new double[] {1, 2};
		Graph g = new Graph(true);
		Tensor out = nn.forward(in, g);
		assertEquals(4, out.width);
		assertEquals(2, out.height);
		// Each input value fills a 2x2 block: value 1 fills columns 0 and 1 of both rows, and
		// value 2 fills columns 2 and 3.
		assertArrayEquals(new double[] {1, 1, 2, 2, 1, 1, 2, 2}, out.matrices[0].w);
		out.matrices[0].dw = new double[] {1, 2, 3, 4, 5, 6, 7, 8};
		g.backward();
		// Backward sums each block's gradients: 1+2+5+6 = 14 and 3+4+7+8 = 22.
		assertArrayEquals(new double[] {14, 22}, in.matrices[0].dw);
	}
}
