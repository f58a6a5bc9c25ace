/*
 * Checks the OpenCL graph against the CPU graph on the PoCL pthread device. run builds the same
 * convolution, bias and nonlinearity on either graph, seeds the output gradients, runs backward
 * and flattens the outputs and all gradients so the two results can be compared element by
 * element. The tests also check that the command queue's reference count stays level across
 * passes, and that a two-device graph matches a one-device graph.
 */
package pelnotec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;
import nonlinearities.*;
import org.jocl.CL;
import org.jocl.Pointer;
import org.junit.jupiter.api.Test;
import util.CLUtils;
import util.NNDevice;

class GPUGraphTest {

    /** Conv + bias + f on a 7 wide, 6 high, 3 deep input with 3x2 filters; returns outputs, then input, filter and bias gradients. */
    static double[] run(Graph g, Nonlinearity f, int pad, int stride, int n) throws Exception {
        // The seed depends only on pad and stride, so the CPU and GPU calls with the same settings
        // draw identical inputs, filters, bias and output gradients.
        Random r = new Random(pad * 10 + stride);
        Tensor in = Tensor.rand(7, 6, 3, 1, r);
        // 3 * n filters: one for each of the 3 input channels, for each of the n output channels.
        Matrix[] fs = new Matrix[3 * n], ys = new Matrix[n], bs = new Matrix[n];
        for (int i = 0; i < fs.length; i++) fs[i] = Matrix.rand(3, 2, .5, r);
        Matrix b = Matrix.rand(n, 1, .5, r);
        if (g instanceof GPUGraph) {
            // The GPU graph takes convolution, bias and nonlinearity in one call, so bs stays null
            // and b.dw must be filled by the graph itself.
            ys = ((GPUGraph) g).fullConv(true, pad, stride, n, in, b, fs, f, null).matrices;
        } else {
            Tensor out = g.convolution(pad, stride, n, in, fs);
            for (int o = 0; o < n; o++) {
                // On the CPU the bias becomes a uniform matrix per output channel; its gradients
                // are summed back into b.dw after backward.
                bs[o] = Matrix.uniform(out.height, out.width, b.w[o]);
                ys[o] = g.nonlin(f, g.add(out.matrices[o], bs[o]));
            }
        }
        List<Double> res = new ArrayList<>();
        for (Matrix m : ys) for (int j = 0; j < m.w.length; j++) { res.add(m.w[j]); m.dw[j] = r.nextGaussian(); }
        g.backward();
        // Runs only on the CPU path, where bs was filled.
        for (int o = 0; bs[0] != null && o < n; o++) for (double d : bs[o].dw) b.dw[o] += d;
        for (Matrix m : in.matrices) for (double d : m.dw) res.add(d);
        for (Matrix m : fs) for (double d : m.dw) res.add(d);
        for (double d : b.dw) res.add(d);
        return res.stream().mapToDouble(Double::doubleValue).toArray();
    }

    static int queueRefs(GPUGraph g) {
        int[] refs = new int[1];
        // Reads the queue's reference count into a 4-byte int.
        CL.clGetCommandQueueInfo(g.command_queue, CL.CL_QUEUE_REFERENCE_COUNT, 4, Pointer.to(refs), null);
        return refs[0];
    }

    @Test
    void fullConvMatchesCpuGraphForEveryKernel() throws Exception {
        GPUGraph g = CLUtils.createGraph(CLUtils.findDevice("Portable", "pthread")[0], true);
        // This flag is static, so the finally block resets it for other tests.
        GPUGraph.ONLY_ACCELL_SLOW_NONLIN = false; // ReLU too on the GPU
        int refs = -1;
        try {
            for (int[] ps : new int[][] {{1, 2}, {0, 1}, {2, 3}})
                for (Nonlinearity f : new Nonlinearity[] {new LinearUnit(), new ExponentialLinearUnit(.7), new TanhUnit(),
                        new SigmoidUnit(), new SineUnit(), new RectifiedLinearUnit(.1)}) {
                    assertArrayEquals(run(new Graph(true), f, ps[0], ps[1], 4), run(g, f, ps[0], ps[1], 4), 1e-4,
                            f.getClass().getSimpleName() + " pad " + ps[0]);
                    // The count after the first pass is the baseline; later passes must not raise
                    // it.
                    if (refs < 0) refs = queueRefs(g);
                }
            // PoCL may still hold its last command; 17 unreleased kernel events would add 17.
            assertTrue(queueRefs(g) <= refs + 1, "each forward pass releases its kernel event");
        } finally {
            GPUGraph.ONLY_ACCELL_SLOW_NONLIN = true;
            g.cleanUp();
        }
    }

    @Test
    void twoDevicesMatchOne() throws Exception {
        NNDevice[] d = CLUtils.findDevice("Portable", "pthread");
        assertTrue(d.length >= 2, "needs POCL_DEVICES=\"pthread pthread\"");
        assertTrue(CLUtils.getBool(d[1].getDevice(), CL.CL_DEVICE_AVAILABLE));
        GPUGraph one = CLUtils.createGraph(d[0], true);
        MultiGPUGraph two = CLUtils.createGraph(d[0], d[1], true);
        assertEquals(2, queueRefs(two), "the graph and its first sub-graph each release the shared queue");
        // 5 channels split 3 + 2; ReLU runs on the CPU after the split convolution
        for (Nonlinearity f : new Nonlinearity[] {new TanhUnit(), new RectifiedLinearUnit(.1)})
            assertArrayEquals(run(one, f, 1, 2, 5), run(two, f, 1, 2, 5), 1e-4, f.getClass().getSimpleName());
        one.cleanUp();
        two.cleanUp();
    }
}
