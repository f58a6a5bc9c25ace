/*
 * Reverse-mode differentiation on the CPU: each operation computes its output at once and, while
 * recording is on, appends a closure that later pushes the output's gradients into its inputs' dw
 * arrays. backward() replays those closures from newest to oldest and clears them, so a step
 * reading an output's gradient runs only after every later consumer has added to it. Gradients
 * accumulate with +=, so dw must be zeroed between updates, as Optimizer does. An exception stored
 * with setBackpropException is thrown at the end of the next backward().
 */
package pelnotec;

import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.Nonlinearity;

/**
 * Computes on the CPU and, while recording, keeps one backward step per operation; backward()
 * runs them newest first.
 */
public class Graph
{
	protected boolean applyBackprop;
	/**
	 * Null while recording has never been on; backward and resetBackprop check for that.
	 */
	protected List<Runnable> backprop;
	/**
	 * Set by steps that run inside backward and cannot throw; backward rethrows it once and clears
	 * it.
	 */
	protected Exception backpropException;
	
	/**
	 * With applyBackprop false no list is made and every addBackprop is ignored, so forward-only
	 * use keeps no closures.
	 */
	public Graph(boolean applyBackprop)
	{
		this.applyBackprop = applyBackprop;
		if(applyBackprop)
		{
			backprop = new ArrayList<Runnable>();
		}
	}
	
	public boolean isApplyingBackprop()
	{
		return applyBackprop;
	}
	
	/**
	 * Only switches recording; steps recorded earlier stay for the next backward().
	 */
	public synchronized void setApplyingBackprop(boolean applyBackprop)
	{
		this.applyBackprop = applyBackprop;
		// Makes the list the first time recording is switched on for a graph built without it.
		if(applyBackprop && backprop == null)
		{
			backprop = new ArrayList<Runnable>();
		}
	}
	
	public synchronized void addBackprop(Runnable step)
	{
		// When recording is off the step is dropped, so operations can always call this.
		if(applyBackprop)
		{
			backprop.add(step);
		}
	}
	
	public void setBackpropException(Exception e)
	{
		backpropException = e;
	}
	
	public void backward() throws Exception
	{
		if(backprop != null)
		{
			// Newest first: an output's gradient is complete only after every later operation that
			// used it has run its step.
			for(int i = backprop.size() - 1; i >= 0; i--)
			{
				backprop.get(i).run();
			}
			// Cleared so the same steps never apply twice in a later backward().
			backprop.clear();
		}
		// Checked after all steps have run, so one step's failure does not stop the rest.
		if(backpropException != null)
		{
			Exception e = backpropException;
			backpropException = null;
			throw e;
		}
	}
	
	/**
	 * Drops recorded steps without running them; gradients already in dw stay as they are.
	 */
	public void resetBackprop()
	{
		if(backprop != null)
		{
			backprop.clear();
		}
	}
	
	public void cleanUp()
	{
		resetBackprop();
	}
	
	public Matrix nonlin(final Nonlinearity f, final Matrix in)
	{
		// The output has its own gradient array for later operations to add into; in needs one too
		// while recording.
		final Matrix out = new Matrix(in.rows, in.cols);
		for(int i = 0; i < in.w.length; i++)
		{
			out.w[i] = f.forward(in.w[i]);
		}
		addBackprop(new Runnable()
		{
			public void run()
			{
				for(int i = 0; i < in.w.length; i++)
				{
					// Chain rule with the derivative taken at the input x, as
					// Nonlinearity.backward expects; e.g. tanh at x = 0 passes out.dw through
					// unchanged.
					in.dw[i] += f.backward(in.w[i]) * out.dw[i];
				}
			}
		});
		return out;
	}
	
	public Matrix mul(final Matrix m1, final Matrix m2) throws Exception
	{
		if(m1.cols != m2.rows)
		{
			throw new Exception("Matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows, m2.cols);
		// i-k-j order reads m2 and writes out row by row; out starts at zero, so the += builds
		// each dot product.
		for(int i = 0; i < m1.rows; i++)
		{
			for(int k = 0; k < m1.cols; k++)
			{
				double a = m1.w[i*m1.cols + k];
				for(int j = 0; j < m2.cols; j++)
				{
					out.w[i*m2.cols + j] += a * m2.w[k*m2.cols + j];
				}
			}
		}
		addBackprop(new Runnable()
		{
			public void run()
			{
				for(int i = 0; i < m1.rows; i++)
				{
					for(int k = 0; k < m1.cols; k++)
					{
						for(int j = 0; j < m2.cols; j++)
						{
							// Each output gradient g at (i, j) adds g*m2[k][j] to m1[i][k] and
							// g*m1[i][k] to m2[k][j], covering both operands in one pass.
							double g = out.dw[i*m2.cols + j];
							m1.dw[i*m1.cols + k] += g * m2.w[k*m2.cols + j];
							m2.dw[k*m2.cols + j] += g * m1.w[i*m1.cols + k];
						}
					}
				}
			}
		});
		return out;
	}
	
	public Matrix add(final Matrix m1, final Matrix m2) throws Exception
	{
		// Only the cell counts must match, so a 2x3 and a 3x2 add cell by cell in row-major order;
		// the output takes m1's shape.
		if(m1.w.length != m2.w.length)
		{
			throw new Exception("Matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows, m1.cols);
		for(int i = 0; i < m1.w.length; i++)
		{
			out.w[i] = m1.w[i] + m2.w[i];
		}
		addBackprop(new Runnable()
		{
			public void run()
			{
				for(int i = 0; i < m1.w.length; i++)
				{
					// Addition passes the gradient unchanged to both operands; if m1 and m2 are
					// the same matrix it gets the gradient twice.
					m1.dw[i] += out.dw[i];
					m2.dw[i] += out.dw[i];
				}
			}
		});
		return out;
	}
	
	/**
	 * Zero padding pad, filter o*in.depth + d joins input channel d to output channel o, no bias.
	 * The output size is (in+2*pad-filter)/stride+1 in each direction.
	 */
	public Tensor convolution(final int pad, final int stride, int numFiltersPerDepth, final Tensor in, final Matrix[] filters)
	{
		// Sizes come from the first filter; e.g. width 5, pad 1, 3-wide filter, stride 2 gives
		// (5+2-3)/2+1 = 3, and integer division drops positions that would run past the padded
		// edge.
		final Tensor out = new Tensor((in.width + 2*pad - filters[0].cols) / stride + 1, (in.height + 2*pad - filters[0].rows) / stride + 1, numFiltersPerDepth);
		convolve(pad, stride, in, filters, out, false);
		addBackprop(new Runnable()
		{
			public void run()
			{
				// Reruns the same traversal in backward mode, so both directions visit exactly the
				// same cell pairs.
				convolve(pad, stride, in, filters, out, true);
			}
		});
		return out;
	}
	
	/**
	 * Visits every pair of an output cell and an input cell joined by a filter weight. Forward
	 * adds into the output values; backward adds the output gradients into the input's and the
	 * filters' gradients.
	 */
	private static void convolve(int pad, int stride, Tensor in, Matrix[] filters, Tensor out, boolean backward)
	{
		// Every filter is taken to have the first one's shape.
		int rows = filters[0].rows;
		int cols = filters[0].cols;
		for(int o = 0; o < out.depth; o++)
		{
			Matrix outM = out.matrices[o];
			for(int d = 0; d < in.depth; d++)
			{
				Matrix inM = in.matrices[d];
				// Output channel major; e.g. with 2 input channels, output channel 1 uses filters
				// 2 and 3.
				Matrix f = filters[o*in.depth + d];
				for(int fr = 0; fr < rows; fr++)
				{
					for(int fc = 0; fc < cols; fc++)
					{
						double fw = f.w[fr*cols + fc];
						// Gathers this weight's gradient over all positions and adds it to f.dw
						// once, after the loops.
						double fdw = 0;
						// Output columns whose input column x*stride+fc-pad lies inside the input.
						int xStart = Math.max(0, (pad - fc + stride - 1) / stride);
						// One past the largest x with x*stride+fc-pad <= in.width-1; floorDiv
						// keeps this right for a negative numerator. E.g. width 5, pad 1, fc 0,
						// stride 2: xStart = 1, xEnd = min(3, 2+1) = 3, reading input columns 1
						// and 3.
						int xEnd = Math.min(out.width, Math.floorDiv(in.width - 1 + pad - fc, stride) + 1);
						for(int y = 0; y < out.height; y++)
						{
							// Rows falling in the padding are skipped, which acts as zeros there.
							int iy = y*stride + fr - pad;
							if(iy < 0 || iy >= in.height)
							{
								continue;
							}
							// Base so that inRow + x*stride is input cell (iy, x*stride+fc-pad);
							// only x in [xStart, xEnd) is ever added to it.
							int inRow = iy*in.width + fc - pad;
							int outRow = y*out.width;
							if(backward)
							{
								for(int x = xStart; x < xEnd; x++)
								{
									double g = outM.dw[outRow + x];
									// The input's gradient takes weight times output gradient; the
									// weight's gradient takes input value times output gradient.
									inM.dw[inRow + x*stride] += fw * g;
									fdw += inM.w[inRow + x*stride] * g;
								}
							}
							else
							{
								for(int x = xStart; x < xEnd; x++)
								{
									outM.w[outRow + x] += fw * inM.w[inRow + x*stride];
								}
							}
						}
						if(backward)
						{
							f.dw[fr*cols + fc] += fdw;
						}
					}
				}
			}
		}
	}
}
