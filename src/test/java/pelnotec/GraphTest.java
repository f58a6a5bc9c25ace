/*
 * Checks Graph by hand. A two-channel convolution with stride and padding is compared with values
 * worked out on paper. A second test checks the order and repeatability of backward when recording
 * is switched off and on.
 */
package pelnotec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import matrix.Matrix;
import matrix.Tensor;

import org.junit.jupiter.api.Test;

class GraphTest {

	/**
	 * Builds a 3x3 matrix and replaces its values, so callers pass exactly nine.
	 */
	private static Matrix m(double... w) {
		Matrix r = new Matrix(3, 3);
		r.w = w;
		return r;
	}

	/**
	 * 3x3 input, two channels; 3x3 filters, stride 2, pad 1; output 2x2 per channel. Filters:
	 * (o0,d0) all ones, (o0,d1) centre 1, (o1,d0) top-right 1, (o1,d1) bottom-right 2.
	 */
	@Test
	void convolutionForwardAndBackward() throws Exception {
		Tensor in = new Tensor(3, 3, 2);
		in.matrices[0] = m(1, 2, 3, 4, 5, 6, 7, 8, 9);
		in.matrices[1] = m(9, 8, 7, 6, 5, 4, 3, 2, 1);
		Matrix[] f = {m(1, 1, 1, 1, 1, 1, 1, 1, 1), m(0, 0, 0, 0, 1, 0, 0, 0, 0),
				m(0, 0, 1, 0, 0, 0, 0, 0, 0), m(0, 0, 0, 0, 0, 0, 0, 0, 2)};
		for (Matrix x : f) {
			x.dw = new double[9];
		}
		Graph g = new Graph(true);
		Tensor out = g.convolution(1, 2, 2, in, f);
		assertEquals(2, out.width);
		assertEquals(2, out.height);
		// Output (0,0) covers input rows and columns -1 to 1: the all-ones filter sums 1+2+4+5 =
		// 12, and channel 1's centre adds 9, giving 21.
		assertArrayEquals(new double[] {21, 23, 27, 29}, out.matrices[0].w);
		// At output (0,0) of channel 1 the top-right tap falls in padding, and the bottom-right
		// tap doubles the 5 of the second input, giving 10.
		assertArrayEquals(new double[] {10, 0, 5, 0}, out.matrices[1].w);

		out.matrices[0].dw = new double[] {1, 0, 0, 0};
		out.matrices[1].dw = new double[] {2, 0, 1, 0};
		g.backward();
		// Input (1,1) of channel 0 gets 1 from the all-ones filter and 1 more from output (1,0) of
		// channel 1 through its top-right tap, so 2.
		assertArrayEquals(new double[] {1, 1, 0, 1, 2, 0, 0, 0, 0}, in.matrices[0].dw);
		assertArrayEquals(new double[] {1, 0, 0, 0, 4, 0, 0, 0, 0}, in.matrices[1].dw);
		assertArrayEquals(new double[] {0, 0, 0, 0, 1, 2, 0, 4, 5}, f[0].dw);
		assertArrayEquals(new double[] {0, 0, 0, 0, 9, 8, 0, 6, 5}, f[1].dw);
		assertArrayEquals(new double[] {0, 4, 5, 0, 9, 12, 0, 8, 10}, f[2].dw);
		assertArrayEquals(new double[] {0, 6, 5, 0, 21, 18, 0, 12, 10}, f[3].dw);
	}

	@Test
	void backwardOrderAcrossRecordingSwitch() throws Exception {
		StringBuilder log = new StringBuilder();
		Graph g = new Graph(false);
		g.addBackprop(() -> log.append("x"));
		g.setApplyingBackprop(true);
		g.addBackprop(() -> log.append("a"));
		g.addBackprop(() -> log.append("b"));
		// Off and on again, as GANTrainer.passTensors does around the generator pass.
		g.setApplyingBackprop(false);
		g.addBackprop(() -> log.append("y"));
		g.setApplyingBackprop(true);
		g.addBackprop(() -> log.append("c"));
		g.backward();
		// Only closures added while backprop was on run, newest first; x and y were added while it
		// was off.
		assertEquals("cba", log.toString());
		g.backward();
		// A second backward leaves the log unchanged, so the closures do not run again.
		assertEquals("cba", log.toString());
	}
}
