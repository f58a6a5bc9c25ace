/*
 * Runs a convolution across two GPU-backed graphs by giving each a share of the output channels,
 * in proportion to the first graph's performance weight, and then joins their results. Each share
 * runs on a pooled thread, and exceptions from the threads are carried back and rethrown. When
 * backprop is on, the steps each child graph recorded are moved into one combined step on this
 * graph. That step replays both halves in parallel and folds the second half's bias gradients into
 * the caller's bias. Cleanup, reset and backprop flags are passed on to both child graphs.
 */
package pelnotec;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.Nonlinearity;

import org.jocl.CL;

/**
 * Supports splitting filter computation across multiple gpus
 */
public class MultiGPUGraph extends GPUGraph{
	
	private GPUGraph g1;
	private GPUGraph g2;
	private double perf1;
	private ThreadPoolExecutor pool;
	
	public MultiGPUGraph(GPUGraph g1, GPUGraph g2, boolean applyBackprop) throws Exception{
		this(g1, .5, g2, .5, applyBackprop);
	}

	public MultiGPUGraph(GPUGraph g1, double perfMeasure1, GPUGraph g2, double perfMeasure2, boolean applyBackprop) throws Exception{
		super(g1.command_queue, g1.context, g1.device, applyBackprop);
		// This graph borrows g1's queue and context, so an extra retain keeps them valid until
		// both this graph and g1 have released them.
		CL.clRetainCommandQueue(g1.command_queue); // both cleanUps release them
		CL.clRetainContext(g1.context);
		this.g1 = g1;
		this.g2 = g2;
		this.perf1 = perfMeasure1;
		// Each child records its own backprop steps in a fresh list, which fullConv later drains.
		if(applyBackprop){
			g1.applyBackprop = true;
			g2.applyBackprop = true;
			g1.backprop = new ArrayList<Runnable>();
			g2.backprop = new ArrayList<Runnable>();
			
		}else{
			g1.applyBackprop = false;
			g2.applyBackprop = false;
			g1.backprop = null;
			g2.backprop = null;
		}
		pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	}
	
	@Override
	public synchronized Tensor fullConv(boolean doBackprop, int pad, int stride, int numFiltersPerDepth, Tensor t, 
			Matrix bias, Matrix[] filters, Nonlinearity nonlin, UUID parameterUUID) throws Exception{
		if(filters.length != t.depth*numFiltersPerDepth)throw new Exception("Filter count does not match input depth times out depth");
		Tensor out = new Tensor((t.width+pad*2-filters[0].cols)/stride+1, (t.height+pad*2-filters[0].rows)/stride+1, numFiltersPerDepth);
		// The split is made in whole output channels of depth filters each; with 10 channels,
		// depth 3 and perf1 0.5, filterCnt1 is 15 and filterCnt2 is 15.
		int filterCnt1 = (int) Math.round(numFiltersPerDepth*perf1)*t.depth;
		int filterCnt2 = filters.length-filterCnt1;
		
		Matrix[] filters1 = new Matrix[filterCnt1];
		for(int i = 0; i < filterCnt1; i++){
			filters1[i] = filters[i];
		}
		Matrix[] filters2 = new Matrix[filterCnt2];
		for(int i = 0; i < filterCnt2; i++){
			filters2[i] = filters[filterCnt1+i];
		}
		
		ConvThread ct1 = new ConvThread(doBackprop&&applyBackprop, pad, stride, (int) Math.round(numFiltersPerDepth*perf1), t, bias, filters1, parameterUUID, nonlin);
		ct1.g = g1;
		Matrix bias2 = new Matrix(numFiltersPerDepth-filterCnt1/t.depth, 1); // graph 2's slice of the bias
		// g1 is given the full bias, while g2 works on a copy of the tail entries, whose gradients
		// are added back during backprop.
		System.arraycopy(bias.w, filterCnt1/t.depth, bias2.w, 0, bias2.w.length);
		ConvThread ct2 = new ConvThread(doBackprop&&applyBackprop, pad, stride, numFiltersPerDepth-(int) Math.round(numFiltersPerDepth*perf1), t, bias2, filters2, parameterUUID, nonlin);
		ct2.g = g2;
		
		// A submitted Runnable yields null from get, so each wait loop blocks only once, until its
		// task ends.
		Future<?> f1 = pool.submit(ct1);
		Future<?> f2 = pool.submit(ct2);
		while(f1.get() != null);
		while(f2.get() != null);
		// Errors caught inside the worker threads are rethrown here, g1's first.
		if(ct1.e != null) throw ct1.e;
		if(ct2.e != null) throw ct2.e;
		
		// The output channels are g1's result followed by g2's.
		for(int i = 0; i < ct1.res.depth; i++){
			out.matrices[i] = ct1.res.matrices[i];
		}
		for(int i = 0; i < ct2.res.depth; i++){
			out.matrices[ct1.res.depth+i] = ct2.res.matrices[i];
		}
		if(doBackprop&&applyBackprop){
			
			final Runnable bp1, bp2;
			// The steps a child recorded during this call are copied and cleared from the child so
			// they are not replayed twice, then run newest first; a side with no channels gets a
			// no-op.
			if(ct1.res.depth != 0){
				final Runnable[] steps1 = g1.backprop.toArray(new Runnable[0]); // the conv, and with a CPU activation one step per channel
				g1.backprop.clear();
				bp1 = () -> { for(int i = steps1.length-1; i >= 0; i--) steps1[i].run(); };
			}else{
				bp1 = new Runnable(){
					public void run(){}
				};
			}
			if(ct2.res.depth != 0){
				final Runnable[] steps2 = g2.backprop.toArray(new Runnable[0]); // the conv, and with a CPU activation one step per channel
				g2.backprop.clear();
				bp2 = () -> { for(int i = steps2.length-1; i >= 0; i--) steps2[i].run(); };
			}else{
				bp2 = new Runnable(){
					public void run(){}
				};
			}
			super.addBackprop(new Runnable(){

				public void run() {
					try{
						Future<?> f1 = pool.submit(bp1);
						Future<?> f2 = pool.submit(bp2);
						while(f1.get() != null);
						while(f2.get() != null);
						// This runs after both halves finish, so bias2.dw is complete before it is
						// folded into the matching slice of bias.dw.
						for(int i = 0; i < bias2.w.length; i++) bias.dw[filterCnt1/t.depth+i] += bias2.dw[i];
					}catch(Exception e){
						// The exception is stored rather than thrown, because Runnable.run cannot
						// throw checked exceptions.
						setBackpropException(e);
					}
				}
				
			});
			
		}
		return out;
		
	}
	
	private class ConvThread implements Runnable{
		
		public Tensor t;
		public Tensor res;
		public boolean doBackprop;
		public GPUGraph g;
		public int pad;
		public int stride;
		public int numFiltersPerDepth;
		public Matrix bias; 
		public Matrix[] filters;
		public UUID parameterUUID;
		public Nonlinearity nonlin;
		public Exception e;
		
		public ConvThread(boolean doBackprop, int pad, int stride, int numFiltersPerDepth, Tensor t, 
				Matrix bias, Matrix[] filters, UUID parameterUUID, Nonlinearity nonlin){
			this.doBackprop = doBackprop;
			this.pad = pad;
			this.stride = stride;
			this.numFiltersPerDepth = numFiltersPerDepth;
			this.t = t;
			this.bias = bias; 
			this.filters = filters;
			this.parameterUUID = parameterUUID;
			this.nonlin = nonlin;
		}

		public void run() {
			e = null;
			// A zero share skips the graph call and returns a depth-0 tensor, which fullConv
			// treats as no output and no backprop.
			if(numFiltersPerDepth == 0){
				res = new Tensor(0,0,0);
				return;
			}else{
				try{
					res = g.fullConv(doBackprop, pad, stride, numFiltersPerDepth, t, bias, filters, nonlin, parameterUUID);
				}catch(Exception e1){
					e = e1;
				}
			}
		}
		
	}
	
	@Override
	public void cleanUp(){
		super.cleanUp();
		g1.cleanUp();
		g2.cleanUp();
		pool.shutdown();
	}
	
	@Override
	public void setApplyingBackprop(boolean applyBackprop){
		super.setApplyingBackprop(applyBackprop);
		g1.setApplyingBackprop(applyBackprop);
		g2.setApplyingBackprop(applyBackprop);
	}

	@Override
	public void resetBackprop(){
		super.resetBackprop();
		Future<?> f1 = pool.submit(new Runnable(){

			public void run() {
				g1.resetBackprop();
			}
			
		});
		Future<?> f2 = pool.submit(new Runnable(){

			public void run() {
				g2.resetBackprop();
			}

		});
		try{
			while(f1.get() != null);
			while(f2.get() != null);
		}catch(Exception e){
			e.printStackTrace();
			// If waiting for the parallel resets fails, both resets are run again on this thread.
			g1.resetBackprop();
			g2.resetBackprop();
		}
	}
	
	@Override
	public void forceKeepParameters(final boolean force){
		super.forceKeepParameters(force);
		// Only releasing (force false) is done in parallel; forcing is applied to both children on
		// this thread.
		if(!force){
			Future<?> f1 = pool.submit(new Runnable(){

				public void run() {
					g1.forceKeepParameters(force);
				}
				
			});
			Future<?> f2 = pool.submit(new Runnable(){

				public void run() {
					g2.forceKeepParameters(force);
				}

			});
			try{
				while(f1.get() != null);
				while(f2.get() != null);
			}catch(Exception e){
				e.printStackTrace();
				g1.forceKeepParameters(force);
				g2.forceKeepParameters(force);
			}
		}else{
			g1.forceKeepParameters(force);
			g2.forceKeepParameters(force);
		}
	}
	
	@Override
	public void backward() throws Exception{
		Exception ee = null;
		try{
			super.backward();
		}catch(Exception e){
			ee = e;
		}
		// The children and this graph are reset even when backward fails, and the failure is
		// rethrown afterward.
		resetBackprop();
		if(ee != null)throw ee;
	}
	
}
