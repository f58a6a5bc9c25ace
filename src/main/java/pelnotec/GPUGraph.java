/*
 * Runs convolution layers of a Graph on an OpenCL device. fullConv uploads the zero-padded input,
 * filters and bias. It launches a forward kernel chosen by the nonlinearity and copies the result
 * into a new Tensor. When backprop is on, it registers a Runnable that later calls
 * internalBackpropFullConv with the same device buffers. Device buffers are recycled through a
 * pool: unloadBuffer returns one, tryReuseBuffer takes one of equal size and access flag, and
 * backward() ages idle buffers and releases old ones. Filter and bias buffers can be cached per
 * parameter UUID until backward, resetBackprop or forceKeepParameters(false) hands them back to
 * the pool.
 */
package pelnotec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearities.ExponentialLinearUnit;
import nonlinearities.LinearUnit;
import nonlinearities.Nonlinearity;
import nonlinearities.ReLuUnit;
import nonlinearities.RectifiedLinearUnit;
import nonlinearities.SigmoidUnit;
import nonlinearities.SineUnit;
import nonlinearities.TanhUnit;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_device_id;
import org.jocl.cl_event;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_program;

public class GPUGraph extends Graph
{
	/**
	 * Makes every JOCL call throw on a non-success status, so no call here checks return codes.
	 */
	static
	{
		CL.setExceptionsEnabled(true);
	}
	
	/**
	 * Supplied by the caller but released in cleanUp, so the graph owns the queue and context once
	 * constructed.
	 */
	cl_command_queue command_queue;
	cl_context context;
	cl_device_id device;
	
	/**
	 * Kernel source is read once and shared by all instances, but each instance builds its own
	 * program for its own device.
	 */
	private static String fullConvProgramCode=null;
	private cl_program fullConvProgram;
	private cl_kernel fullConvKernel;
	private cl_kernel fullConvReLUKernel;
	private cl_kernel fullConvSigmoidKernel;
	private cl_kernel fullConvSineKernel;
	private cl_kernel fullConvTanhKernel;
	private cl_kernel fullConvELUKernel;
	
	
	private static String fullConvBackwardProgramCode=null;
	private cl_program fullConvBackwardProgram;
	private cl_kernel convBackwardFiltersKernel;
	private cl_kernel convBackwardInputsKernel;
	
	/**
	 * Fill pattern for clEnqueueFillBuffer; with a pattern size of 1 byte only its first byte,
	 * zero, is repeated over the buffer.
	 */
	private final float[] zerosF=new float[]{0};
	
	/**
	 * Maps a parameter UUID to {filter buffer, bias buffer} on the device, so repeated calls with
	 * that UUID skip the upload.
	 */
	private Map<UUID,BufferInfo[]> paramBuffer=new HashMap<UUID, GPUGraph.BufferInfo[]>(16);
	private boolean forceKeepParameters=false;
	
	/**
	 * Pool of released buffers; the matching counter holds how many backward() passes each has sat
	 * idle.
	 */
	private List<BufferInfo> unusedMemBuffer=new ArrayList<GPUGraph.BufferInfo>(16);
	private Map<BufferInfo,Integer> unusedMemCntr=new HashMap<GPUGraph.BufferInfo, Integer>();
	/**
	 * A pooled buffer starts at 0 and is incremented on each backward(); with 5 it survives six
	 * idle passes and is released on the seventh, when 6>5.
	 */
	public static int MAX_UNUSED_COUNT=5;
	/**
	 * When true, the input-gradient kernel finishes before the filter-gradient kernel is enqueued.
	 */
	public static boolean DISABLE_CONCURRENT=false;
	/**
	 * When true, the ReLU types are reported unsupported, so fullConv runs the linear kernel and
	 * applies them on the host.
	 */
	public static boolean ONLY_ACCELL_SLOW_NONLIN=true;
	
	/**
	 * Kernel names passed to clCreateKernel must exist in /cl/conv.cl and /cl/convBackward.cl, or
	 * construction throws.
	 */
	public GPUGraph(cl_command_queue command_queue, cl_context context,
			cl_device_id device, boolean applyBackprop) throws Exception {
		super(applyBackprop);
		this.command_queue = command_queue;
		this.context = context;
		this.device = device;
		if(fullConvProgramCode==null)
			fullConvProgramCode=readProgram("/cl/conv.cl");
		fullConvProgram=getProgramForDevice(device,fullConvProgramCode);
		fullConvKernel=CL.clCreateKernel(fullConvProgram, "conv_linear", null);
		fullConvReLUKernel=CL.clCreateKernel(fullConvProgram, "conv_ReLU", null);
		fullConvSigmoidKernel=CL.clCreateKernel(fullConvProgram, "conv_sigmoid", null);
		fullConvSineKernel=CL.clCreateKernel(fullConvProgram, "conv_sine", null);
		fullConvTanhKernel=CL.clCreateKernel(fullConvProgram, "conv_tanh", null);
		fullConvELUKernel=CL.clCreateKernel(fullConvProgram, "conv_ELU", null);
		if(fullConvBackwardProgramCode==null)
			fullConvBackwardProgramCode=readProgram("/cl/convBackward.cl");
		fullConvBackwardProgram=getProgramForDevice(device,fullConvBackwardProgramCode);
		convBackwardFiltersKernel=CL.clCreateKernel(fullConvBackwardProgram, "convBackwardFilters", null);
		convBackwardInputsKernel=CL.clCreateKernel(fullConvBackwardProgram, "convBackwardInput", null);
	}
	
	/**
	 * Builds for one device only; the flags let the compiler trade exact float behaviour (signed
	 * zeros, separate multiply-add rounding) for speed.
	 */
	private cl_program getProgramForDevice(cl_device_id device, String code) throws Exception
	{
		cl_program prgrm=CL.clCreateProgramWithSource(context, 1, new String[]{code}, null, null);
		CL.clBuildProgram(prgrm, 1, new cl_device_id[]{device}, "-cl-single-precision-constant -cl-mad-enable -cl-no-signed-zeros", null, null);
		return prgrm;
	}

	

	
	/**
	 * Computes input and filter gradients on the device for one fullConv call and adds them into
	 * t's and the filters' dw. It first scales out.dw in place by the stored nonlinearity
	 * derivatives. This is the chain rule through the fused activation, and the bias step in
	 * fullConv's Runnable must already have run. memT is the padded forward input; memFs is either
	 * the cached parameter buffer or one owned by this call.
	 */
	private synchronized void internalBackpropFullConv(int pad, int stride, int numFiltersPerDepth,final BufferInfo memT,
			final Tensor t,final Tensor out,final BufferInfo memFs,final Matrix[] filters,boolean doReleaseMem,final Tensor gradientMultipliers) throws Exception 
	{
		//Do the nonlinearity correction
		if(gradientMultipliers!=null)
		{
			for(int i=0;i<out.depth;i++)
			{
				Matrix m1=out.matrices[i];
				Matrix m2=gradientMultipliers.matrices[i];
				for(int j=0;j<m1.dw.length;j++)
				{
					m1.dw[j]=m1.dw[j]*m2.w[j];
				}
			}
		}
		// The scaled output gradients are uploaded channel after channel, in the layout the
		// forward output had.
		BufferInfo memDW=putGradientMatricesInBuffer(true, out.matrices);
		
		// The input gradient buffer is unpadded: width*height*depth floats, matching the read-back
		// loop below.
		BufferInfo memOutDW=tryReuseOrCreate(false,t.width*t.height*t.depth*Sizeof.cl_float);
		BufferInfo memFsDW=tryReuseOrCreate(false,filters[0].cols*filters[0].rows*filters.length*Sizeof.cl_float);
		
		// Pooled buffers may still hold data from an earlier use, so both gradient buffers are
		// zeroed before the kernels run.
		CL.clEnqueueFillBuffer(command_queue, memOutDW.getBuffer(), Pointer.to(zerosF), 1, 0, t.width*t.height*t.depth*Sizeof.cl_float, 0, null, null);
		CL.clEnqueueFillBuffer(command_queue, memFsDW.getBuffer(), Pointer.to(zerosF), 1, 0, filters[0].cols*filters[0].rows*filters.length*Sizeof.cl_float, 0, null, null);
		
		// Number of stride-1 filter positions per axis, e.g. width 5, pad 1, 3-row filter gives
		// 5+2-3+1=5.
		int x=t.width+pad*2-filters[0].rows+1;
		int y=t.height+pad*2-filters[0].cols+1;
		
		// Order of this int array is the contract with both backward kernels, which read it as
		// argument 0; the last two entries are the padded width and height.
		int[] info=new int[]{t.width, t.height, t.depth, out.width, out.height, filters[0].rows, filters[0].cols, x, y, pad, stride, numFiltersPerDepth, t.width+2*pad, t.height+2*pad};
		cl_mem memInfo=CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, info.length*Sizeof.cl_int, null, null);
		CL.clEnqueueWriteBuffer(command_queue, memInfo, true, 0, info.length*Sizeof.cl_int, Pointer.to(info), 0, null, null);
		
		CL.clSetKernelArg(convBackwardInputsKernel, 0, Sizeof.cl_mem, Pointer.to(memInfo));
		CL.clSetKernelArg(convBackwardFiltersKernel, 0, Sizeof.cl_mem, Pointer.to(memInfo));
		
		// Filter kernel args are (info, input, filters, output dw, filter dw); input kernel args
		// are (info, filters, output dw, input dw).
		CL.clSetKernelArg(convBackwardFiltersKernel, 1, Sizeof.cl_mem, Pointer.to(memT.getBuffer()));
		CL.clSetKernelArg(convBackwardInputsKernel, 1, Sizeof.cl_mem, Pointer.to(memFs.getBuffer()));
		
		CL.clSetKernelArg(convBackwardFiltersKernel, 2, Sizeof.cl_mem, Pointer.to(memFs.getBuffer()));
		CL.clSetKernelArg(convBackwardInputsKernel, 2, Sizeof.cl_mem, Pointer.to(memDW.getBuffer()));
		
		CL.clSetKernelArg(convBackwardFiltersKernel, 3, Sizeof.cl_mem, Pointer.to(memDW.getBuffer()));
		
		
		CL.clSetKernelArg(convBackwardInputsKernel, 3, Sizeof.cl_mem, Pointer.to(memOutDW.getBuffer()));
		
		CL.clSetKernelArg(convBackwardFiltersKernel, 4, Sizeof.cl_mem, Pointer.to(memFsDW.getBuffer()));
		
		// Waits for the fills and uploads so both kernels see zeroed outputs and current data.
		CL.clFinish(command_queue);
		
		// One work item per (filter within a depth, input channel, filter element) for filter
		// gradients. Input gradients get one per (input channel, position) over
		// (width+2*pad+1)*(height+2*pad+1) positions, e.g. 5, 1, 3 gives 8*8=64.
		long[] globalSizesFilters=new long[]{numFiltersPerDepth,t.depth,filters[0].rows*filters[0].cols}; //filters dw
		long[] globalSizesInputs=new long[]{t.depth,(x+filters[0].rows)*(y+filters[0].cols)}; //inputs dw
		
		CL.clEnqueueNDRangeKernel(command_queue, convBackwardInputsKernel, globalSizesInputs.length,
                null, globalSizesInputs, null, 0, null, null);

		if(DISABLE_CONCURRENT)
		{
			CL.clFinish(command_queue);
		}
		
		CL.clEnqueueNDRangeKernel(command_queue, convBackwardFiltersKernel, globalSizesFilters.length,
				null, globalSizesFilters, null, 0, null, null);

		CL.clFinish(command_queue);
		
		// The device result is channel-major, so channel i occupies floats i*width*height onward.
		float[] arr=new float[t.width*t.height*t.depth];
		
		
		CL.clEnqueueReadBuffer(command_queue, memOutDW.getBuffer(), true, 0, arr.length*Sizeof.cl_float, Pointer.to(arr), 0, null, null);
		
		int pos=0;
		synchronized(t) { // graphs sharing this input (MultiGPUGraph) add into its gradient in turn
		for(int i=0;i<t.depth;i++)
		{
			Matrix currMatrix=t.matrices[i];
			for(int j=0;j<t.width*t.height;j++)
			{
				currMatrix.dw[j]+=arr[pos];
				pos++;
			}
		}
		}
		// The array is reused for filter gradients and only grown when there are more filter
		// floats than input floats; the read fills just the first part.
		if((filters[0].cols*filters[0].rows*filters.length)>arr.length)
		{
			arr=new float[(filters[0].cols*filters[0].rows*filters.length)];
		}
		
		
		CL.clEnqueueReadBuffer(command_queue, memFsDW.getBuffer(), true, 0, filters[0].cols*filters[0].rows*filters.length*Sizeof.cl_float, Pointer.to(arr), 0, null, null);
		pos=0;
		// Filter gradients are added to dw, so they sum over calls until the caller clears dw.
		for(int i=0;i<filters.length;i++)
		{
			Matrix currMatrix=filters[i];
			for(int j=0;j<filters[0].cols*filters[0].rows;j++)
			{
				currMatrix.dw[j]+=arr[pos];
				pos++;
			}
		}
		CL.clFinish(command_queue);
		
		
		// memFs goes back to the pool only when it is not cached under a UUID; cached buffers are
		// returned later by backward or resetBackprop.
		CL.clReleaseMemObject(memInfo);
		unloadBuffer(memT);
		if(doReleaseMem)
			unloadBuffer(memFs);
		unloadBuffer(memOutDW);
		unloadBuffer(memDW);
		unloadBuffer(memFsDW);
	}
	
	/**
	 * True means a fused forward kernel handles the nonlinearity; LinearUnit counts as supported
	 * and uses the plain kernel.
	 */
	public boolean isSupportedNonlinearity(Nonlinearity n)
	{
		if((n instanceof ReLuUnit || n instanceof RectifiedLinearUnit) && ONLY_ACCELL_SLOW_NONLIN)
		{
			return false;
		}
		else if(n instanceof LinearUnit || n instanceof ReLuUnit || n instanceof RectifiedLinearUnit || n instanceof SigmoidUnit ||
				n instanceof SineUnit || n instanceof TanhUnit || n instanceof ExponentialLinearUnit)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Filters are indexed by output channel times input depth, so their count must be
	 * t.depth*outDepth. Output size is (width+2*pad-cols)/stride+1 per axis, e.g. 5, 1, 3, stride
	 * 2 gives (7-3)/2+1=3.
	 */
	public synchronized Tensor fullConv(boolean doBackprop,int pad,int stride,int outDepth,final Tensor t,final Matrix bias,final Matrix[] filters,Nonlinearity nonlin,final UUID parameterUUID) throws Exception
	{
		if(filters.length!=t.depth*outDepth)
		{
			throw new Exception("Filter count does not match input depth times out depth");
		}
		final Tensor out=new Tensor((t.width+pad*2-filters[0].cols) / stride + 1,(t.height+pad*2-filters[0].rows) / stride + 1,outDepth);
		Tensor gradMuls=null;
		boolean doNonlin=false;
		// Derivative multipliers exist only for fused non-linear kernels; the kernel writes them
		// to memMuls alongside the output.
		if(isSupportedNonlinearity(nonlin) && !(nonlin instanceof LinearUnit))
		{
			doNonlin=true;
			gradMuls=new Tensor(out.width, out.height, out.depth,false);
		}
		
		// The input is uploaded with zero borders, which is why info below carries the padded
		// width and height.
		final BufferInfo memT=putMatricesInBuffer(true, pad, t.matrices);
		final BufferInfo memFs;
		final BufferInfo memB;
		final boolean hasUUID;
		
		// A cached buffer is used as is, so filter or bias changes made after it was uploaded are
		// not seen until the cache is cleared.
		if(parameterUUID!=null && paramBuffer.get(parameterUUID)!=null)
		{
			//Use the already cloned buffers from gpu memory
			BufferInfo[] mems=paramBuffer.get(parameterUUID);
			memFs=mems[0];
			memB=mems[1];
			hasUUID=true;
		}
		else
		{
			memFs=putMatricesInBuffer(true, filters);
			memB=putMatricesInBuffer(true, new Matrix[]{bias});
			// Caching is only worth it when a backward pass will need memFs again, or when the
			// caller forces it.
			if(parameterUUID!=null && ((doBackprop && isApplyingBackprop()) || forceKeepParameters))
			{
				//Keep the buffers for this parameter
				BufferInfo[] mems=new BufferInfo[]{memFs, memB};
				paramBuffer.put(parameterUUID, mems);
				hasUUID=true;
			}
			else
			{
				hasUUID=false;
			}
		}
		final BufferInfo memOut=tryReuseOrCreate(false,out.width*out.height*out.depth*Sizeof.cl_float);
		
		BufferInfo memMuls=null;
		cl_mem memNonlinArg=null;
		if(doNonlin)
		{
			memMuls=tryReuseOrCreate(false,out.width*out.height*out.depth*Sizeof.cl_float);
			
			// These kernels take an extra scalar argument, the slope; plain ReLuUnit always passes
			// 0.
			if(nonlin instanceof RectifiedLinearUnit || nonlin instanceof ExponentialLinearUnit || nonlin instanceof ReLuUnit)
			{
				memNonlinArg=CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, Sizeof.cl_float, null, null);
				float toWrite=0;
				if(nonlin instanceof RectifiedLinearUnit)
				{
					toWrite=(float) ((RectifiedLinearUnit)nonlin).slope;
				}
				if(nonlin instanceof ExponentialLinearUnit)
				{
					toWrite=(float) ((ExponentialLinearUnit)nonlin).slope;
				}
				if(nonlin instanceof ReLuUnit)
				{
					toWrite=0;
				}
				CL.clEnqueueWriteBuffer(command_queue, memNonlinArg, true, 0, Sizeof.cl_float, Pointer.to(new float[]{toWrite}), 0, null, null);
			}
		}
		
		// The forward info layout differs from the backward one: it starts with padded sizes and
		// ends with stride.
		int[] info=new int[]{t.width+2*pad,t.height+2*pad,t.depth,out.width,out.height,filters[0].rows,filters[0].cols,stride};
		cl_mem memInfo=CL.clCreateBuffer(context, CL.CL_MEM_READ_ONLY, info.length*Sizeof.cl_int, null, null);
		CL.clEnqueueWriteBuffer(command_queue, memInfo, true, 0, info.length*Sizeof.cl_int, Pointer.to(info), 0, null, null);
		cl_kernel kernelToUse=fullConvKernel;
		if(doNonlin)
		{
			if(nonlin instanceof RectifiedLinearUnit || nonlin instanceof ReLuUnit)
				kernelToUse=fullConvReLUKernel;
			if(nonlin instanceof SigmoidUnit)
				kernelToUse=fullConvSigmoidKernel;
			if(nonlin instanceof SineUnit)
				kernelToUse=fullConvSineKernel;
			if(nonlin instanceof TanhUnit)
				kernelToUse=fullConvTanhKernel;
			if(nonlin instanceof ExponentialLinearUnit)
				kernelToUse=fullConvELUKernel;
		}
		CL.clSetKernelArg(kernelToUse, 0, Sizeof.cl_mem, Pointer.to(memInfo));
		CL.clSetKernelArg(kernelToUse, 1, Sizeof.cl_mem, Pointer.to(memT.getBuffer()));
		CL.clSetKernelArg(kernelToUse, 2, Sizeof.cl_mem, Pointer.to(memFs.getBuffer()));
		CL.clSetKernelArg(kernelToUse, 3, Sizeof.cl_mem, Pointer.to(memB.getBuffer()));
		CL.clSetKernelArg(kernelToUse, 4, Sizeof.cl_mem, Pointer.to(memOut.getBuffer()));
		if(doNonlin) {
			CL.clSetKernelArg(kernelToUse, 5, Sizeof.cl_mem, Pointer.to(memMuls.getBuffer()));
			if(memNonlinArg!=null)
				CL.clSetKernelArg(kernelToUse, 6, Sizeof.cl_mem, Pointer.to(memNonlinArg));
		}
		
		
		
		
		CL.clFinish(command_queue);
		
		
		
		// One work item per output channel and output position.
		long[] globalSizes=new long[]{outDepth,out.height*out.width};
		cl_event event=new cl_event();
		CL.clEnqueueNDRangeKernel(command_queue, kernelToUse, globalSizes.length,
                null, globalSizes, null, 0, null, event);
		CL.clWaitForEvents(1, new cl_event[]{event});
		CL.clReleaseEvent(event);
		float[] arr=new float[out.width*out.height*out.depth];
		final float[] mulArr=new float[out.width*out.height*out.depth];
		
		
		CL.clEnqueueReadBuffer(command_queue, memOut.getBuffer(), true, 0, arr.length*Sizeof.cl_float, Pointer.to(arr), 0, null, null);
		// Multipliers are read back only when a backward pass will use them.
		if(doNonlin && doBackprop && applyBackprop)
		{
			CL.clEnqueueReadBuffer(command_queue, memMuls.getBuffer(), true, 0, mulArr.length*Sizeof.cl_float, Pointer.to(mulArr), 0, null, null);
		}
		
		for(int i=0;i<out.depth;i++)
		{
			double[] mw=out.matrices[i].w;
			int startIndx=i*out.width*out.height;
			for(int j=0;j<mw.length;j++)
			{
				mw[j]=arr[startIndx+j];
			}
			//Now the get the multipliers
			if(doNonlin && doBackprop && applyBackprop)
			{
				mw=gradMuls.matrices[i].w;
				for(int j=0;j<mw.length;j++)
				{
					mw[j]=mulArr[startIndx+j];
				}
			}
		}
		
		CL.clFinish(command_queue);
	
		final Tensor gradientMultipliers=gradMuls;
		
		// memT and memFs stay allocated for the backward Runnable; bias gradients are computed on
		// the host, so memB can be pooled now unless cached.
		if(doBackprop && applyBackprop)
		{
			CL.clReleaseMemObject(memInfo);
			if(memNonlinArg!=null)
				CL.clReleaseMemObject(memNonlinArg);
			
			if(doNonlin)
			{
				unloadBuffer(memMuls);
			}
			
			if(!hasUUID)
				unloadBuffer(memB);
			unloadBuffer(memOut);
			
			//create a Backward operation
			this.addBackprop(new Runnable()
			{
				// Each bias gets the sum over its channel of output dw times the derivative
				// multiplier, or 1 without one. This must precede internalBackpropFullConv, which
				// scales out.dw in place and would otherwise apply the multiplier twice.
				public void run()
				{
					
					for(int i=0;i<outDepth;i++)
					{
						Matrix currMatrix=out.matrices[i];
						for(int j=0;j<currMatrix.w.length;j++)
							bias.dw[i]+=currMatrix.dw[j]*(gradientMultipliers!=null?gradientMultipliers.matrices[i].w[j]:1);
					}
					
					// The Runnable cannot throw checked exceptions, so a failure is stored in
					// backpropException for Graph to handle.
					try {
						internalBackpropFullConv(pad, stride, outDepth, memT, t, out,  memFs,filters,!hasUUID,gradientMultipliers);
					} catch (Exception e) {

						backpropException=e;
					}
					
				}
			});
		}
		else
		{
			CL.clReleaseMemObject(memInfo);
			if(memNonlinArg!=null)
				CL.clReleaseMemObject(memNonlinArg);
			if(doNonlin)
			{
				unloadBuffer(memMuls);
			}
			unloadBuffer(memT);
			if(!hasUUID) {
				unloadBuffer(memFs);
				unloadBuffer(memB);
			}
			unloadBuffer(memOut);
		}
		
		// A nonlinearity not fused on the device, such as ReLU when ONLY_ACCELL_SLOW_NONLIN is
		// set, is applied per channel on the host to the linear kernel's output.
		if(!doNonlin && !(nonlin instanceof LinearUnit))
		{
			Tensor finalOut=new Tensor(out.width, out.height, out.depth);
			for(int i=0;i<out.depth;i++)
			{
				finalOut.matrices[i]=super.nonlin(nonlin,out.matrices[i]);
			}
			return finalOut;
		}
		
		return out;
	}
	
	/**
	 * The size is in bytes and is recorded so the pool can match buffers by size and access flag.
	 */
	private BufferInfo createBuffer(boolean readOnly, long size)
	{
		cl_mem mem=CL.clCreateBuffer(context, readOnly?CL.CL_MEM_READ_ONLY:CL.CL_MEM_READ_WRITE, size, null, null);
		return new BufferInfo(mem,readOnly,size);
	}
	
	private BufferInfo tryReuseOrCreate(boolean readOnly, long size)
	{
		BufferInfo inf=tryReuseBuffer(size,readOnly);
		if(inf==null)
		{
			return createBuffer(readOnly,size);
		}
		return inf;
	}
	
	/**
	 * Packs the w values of each matrix back to back as floats, with every matrix taken to be the
	 * size of the first. For example, two 3x3 matrices give 18 floats, the second starting at
	 * index 9.
	 */
	private BufferInfo putMatricesInBuffer(boolean readOnly, Matrix... ms) throws Exception
	{
		int matrixSize=ms[0].rows*ms[0].cols;
		BufferInfo memT=tryReuseOrCreate(readOnly,matrixSize*ms.length*Sizeof.cl_float);
		float[] arr=new float[matrixSize*ms.length];
		
		for(int i=0;i<ms.length;i++)
		{
			int startIndx=i*matrixSize;
			double[] mw=ms[i].w;
			for(int j=0;j<matrixSize;j++)
			{
				arr[startIndx+j]=(float) mw[j];
			}
		}
		
		CL.clEnqueueWriteBuffer(command_queue, memT.getBuffer(), true, 0, arr.length*Sizeof.cl_float, Pointer.to(arr), 0, null, null);
		return memT;
	}
	
	/**
	 * Same layout as putMatricesInBuffer, but packs the gradients dw instead of the values.
	 */
	private BufferInfo putGradientMatricesInBuffer(boolean readOnly, Matrix... ms) throws Exception
	{
		int matrixSize=ms[0].rows*ms[0].cols;
		BufferInfo memT=tryReuseOrCreate(readOnly,matrixSize*ms.length*Sizeof.cl_float);
		float[] arr=new float[matrixSize*ms.length];
		
		for(int i=0;i<ms.length;i++)
		{
			double[] mdw=ms[i].dw;
			int startIndx=i*matrixSize;
			for(int j=0;j<matrixSize;j++)
			{
				arr[startIndx+j]=(float) mdw[j];
			}
		}
		
		CL.clEnqueueWriteBuffer(command_queue, memT.getBuffer(), true, 0, arr.length*Sizeof.cl_float, Pointer.to(arr), 0, null, null);
		return memT;
	}
	
	
	public long cntr=0;
	public long time1=0;
	public long time2=0;
	
	/**
	 * Copies row j of matrix i to offset i*matrixSize+(j+pad)*(cols+2*pad)+pad and leaves the
	 * zero-initialised border as padding. For example, 2x2 with pad 1 gives 16 floats per matrix,
	 * with row 0 starting at 5.
	 */
	private BufferInfo putMatricesInBuffer(boolean readOnly, int pad, Matrix... ms) throws Exception
	{
		if(pad==0)
			return putMatricesInBuffer(readOnly, ms);
		int matrixSize=(ms[0].rows+2*pad)*(ms[0].cols+2*pad);
		BufferInfo memT=tryReuseOrCreate(readOnly, matrixSize*ms.length*Sizeof.cl_float);
		float[] arr=new float[matrixSize*ms.length];
		
		for(int i=0;i<ms.length;i++)
		{
			Matrix m=ms[i];
			double[] mw=m.w;
			for(int j=0;j<ms[i].rows;j++)
			{
				int startIndx=i*matrixSize+(j+pad)*(ms[i].cols+2*pad)+pad;
				int srcStartIndx=j*m.cols;
				for(int k=0;k<ms[i].cols;k++)
				{
					arr[startIndx+k]=(float) mw[srcStartIndx+k];
				}
			}
		}
		
		CL.clEnqueueWriteBuffer(command_queue, memT.getBuffer(), true, 0, arr.length*Sizeof.cl_float, Pointer.to(arr), 0, null, null);
		return memT;
	}	
	
	/**
	 * Does not free device memory; the buffer becomes reusable with its idle count reset to 0.
	 */
	private void unloadBuffer(BufferInfo buffer)
	{
		unusedMemBuffer.add(buffer);
		unusedMemCntr.put(buffer, 0);
	}
	
	/**
	 * Takes the first pooled buffer with exactly the same byte size and access flag, or returns
	 * null so the caller allocates a new one.
	 */
	private BufferInfo tryReuseBuffer(long bufferSize, boolean readOnly)
	{
		int indx=-1;
		for(int i=0;i<unusedMemBuffer.size();i++)
		{
			if(unusedMemBuffer.get(i).isReadOnly()==readOnly &&
					unusedMemBuffer.get(i).getSize()==bufferSize)
			{
				indx=i;
				break;
			}
		}
		if(indx==-1)
			return null;
		
		BufferInfo res=unusedMemBuffer.remove(indx);
		unusedMemCntr.remove(res);
		return res;
	}
	
	/**
	 * Releases only pooled buffers; buffers cached in paramBuffer are untouched.
	 */
	public void cleanMemory()
	{
		for(BufferInfo inf:unusedMemBuffer)
		{
			CL.clReleaseMemObject(inf.getBuffer());
		}
		unusedMemBuffer.clear();
		unusedMemCntr.clear();
	}
	
	/**
	 * Releases kernels, programs, queue, context, cached parameters and the pool; the graph cannot
	 * run kernels afterwards.
	 */
	@Override
	public void cleanUp()
	{
		super.cleanUp();
		CL.clReleaseKernel(fullConvKernel);
		CL.clReleaseKernel(fullConvReLUKernel);
		CL.clReleaseKernel(fullConvSigmoidKernel);
		CL.clReleaseKernel(fullConvSineKernel);
		CL.clReleaseKernel(fullConvTanhKernel);
		CL.clReleaseKernel(fullConvELUKernel);
		
		CL.clReleaseKernel(convBackwardFiltersKernel);
		CL.clReleaseKernel(convBackwardInputsKernel);
		
		CL.clReleaseProgram(fullConvProgram);
		
		CL.clReleaseProgram(fullConvBackwardProgram);
		
		CL.clReleaseCommandQueue(command_queue);
		CL.clReleaseContext(context);
		
		//Free the cloned params
		for(UUID id:paramBuffer.keySet())
		{
			for(BufferInfo mem:paramBuffer.get(id))
			{
				CL.clReleaseMemObject(mem.getBuffer());
			}
		}
		paramBuffer.clear();
		cleanMemory();
		
	}
	
	/**
	 * Unless parameters are forced to stay, cached filter and bias buffers return to the pool
	 * because no backward pass will need them.
	 */
	@Override
	public void resetBackprop()
	{
		super.resetBackprop();
		//Free the cloned params
		if(!forceKeepParameters)
		{
			for(UUID id:paramBuffer.keySet())
			{
				for(BufferInfo mem:paramBuffer.get(id))
				{
					unloadBuffer(mem);
				}
			}
			paramBuffer.clear();
		}
		
	}
	
	/**
	 * Turning the flag off returns every cached parameter buffer to the pool at once.
	 */
	public void forceKeepParameters(boolean force)
	{
		forceKeepParameters=force;
		if(!forceKeepParameters)
		{
			for(UUID id:paramBuffer.keySet())
			{
				for(BufferInfo mem:paramBuffer.get(id))
				{
					unloadBuffer(mem);
				}
			}
			paramBuffer.clear();
		}
	}
	
	/**
	 * The superclass's exception is held so that cached parameters are still pooled and idle
	 * buffers aged; it is rethrown at the end.
	 */
	@Override
	public void backward() throws Exception
	{
		Exception ee=null;
		try {
			super.backward();
		} catch (Exception e) {
			ee=e;
		}
		if(!forceKeepParameters)
		{
			for(UUID id:paramBuffer.keySet())
			{
				for(BufferInfo mem:paramBuffer.get(id))
				{
					unloadBuffer(mem);
				}
			}
			paramBuffer.clear();
		}
		
		// i is decremented after a removal so that the element moved into slot i is not skipped.
		for(int i=0;i<unusedMemBuffer.size();i++)
		{
			BufferInfo mem=unusedMemBuffer.get(i);
			int count=unusedMemCntr.get(mem);
			if(count>MAX_UNUSED_COUNT)
			{
				//REMOVE
				CL.clReleaseMemObject(mem.getBuffer());
				unusedMemBuffer.remove(i);
				unusedMemCntr.remove(mem);
				i--;
			}
			else
			{
				count++;
				unusedMemCntr.put(mem, count);
			}
		}
		
		
		if(ee!=null)
		{
			throw ee;
		}
		
	}
	
	/**
	 * Reads a program resource, taking lines between begin_replacements and end_replacements as
	 * key;value pairs. Each pair is applied as plain text replacement to every later line, in
	 * HashMap order. A pair line without exactly one semicolon, or a blank result, throws.
	 */
	private String readProgram(String loc) throws Exception
	{
		BufferedReader reader=new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(loc)));
		Map<String,String> replacementMap=new HashMap<String,String>();
		boolean inReplacements=false;
		String fullProgram="";
		while(true)
		{
			String line=reader.readLine();
			if(line==null)
			{
				break;
			}
			if(inReplacements)
			{
				if(line.contains("end_replacements"))
				{
					inReplacements=false;
					continue;
				}
				String[] s=line.split(";");
				if(s.length!=2)
				{
					throw new Exception("Invalid syntax for replacement: "+line);
				}
				replacementMap.put(s[0], s[1]);
				continue;
			}
			if(line.contains("begin_replacements"))
			{
				inReplacements=true;
				continue;
			}
			
			for(String s:replacementMap.keySet())
			{
				line=line.replace(s, replacementMap.get(s));
			}
			fullProgram+=line+"\n";
		}
		reader.close();
		if(fullProgram.trim().isEmpty())
		{
			throw new Exception("Empty program");
		}
		return fullProgram.trim();
	}
	
	
	/**
	 * Records the access flag and byte size next to the cl_mem so pooled buffers can be matched
	 * without querying the device.
	 */
	private class BufferInfo
	{
		private cl_mem buffer;
		private boolean readOnly;
		private long size;
		public BufferInfo(cl_mem buffer, boolean readOnly, long size) {
			this.buffer = buffer;
			this.readOnly = readOnly;
			this.size=size;
		}
		
		public cl_mem getBuffer()
		{
			return buffer;
		}
		
		public boolean isReadOnly()
		{
			return readOnly;
		}
		
		public long getSize()
		{
			return size;
		}
		
		/**
		 * Equality needs the same size, flag and underlying cl_mem.
		 */
		@Override
		public boolean equals(Object o)
		{
			if(!(o instanceof BufferInfo))
			{
				return false;
			}
			BufferInfo other=(BufferInfo) o;
			if(other.getSize()!=this.size)
			{
				return false;
			}
			if(other.isReadOnly()!=this.readOnly)
			{
				return false;
			}
			if(!other.getBuffer().equals(this.buffer))
			{
				return false;
			}
			return true;
		}
	}





}
