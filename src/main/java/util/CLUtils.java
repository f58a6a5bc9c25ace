/*
 * Finds OpenCL platforms and devices through JOCL, keeps those whose names match case-insensitive
 * hints, wraps them as NNDevice records, and builds single- or dual-device compute graphs from
 * them. Each info reader calls JOCL directly: string readers first ask for the size and then fill
 * a buffer of that size, while fixed-width readers decode raw little-endian bytes. The static
 * block turns on JOCL exceptions, so a failing CL call throws instead of returning an error code.
 */
package util;

import pelnotec.GPUGraph;
import pelnotec.MultiGPUGraph;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

public class CLUtils {
	
	static {
		// With exceptions enabled, JOCL throws CLException on any failing call, which is why no
		// return code below is checked.
		CL.setExceptionsEnabled(true);
	}

    /**
     * Substring match on upper-cased names, so an empty hint matches every platform or device;
     * when nothing matches, the result is an empty array, not null.
     */
    public static NNDevice[] findDevice(String platformHint, String deviceHint) {
    	int[] num = new int[1];
    	// The first call passes a null array and only learns the platform count; the second call
    	// fills an array of that size.
    	CL.clGetPlatformIDs(0, null, num);
    	cl_platform_id[] platforms = new cl_platform_id[num[0]];
    	CL.clGetPlatformIDs(num[0], platforms, null);

    	List<NNDevice> allDevices = new ArrayList<>();
    	for(int i = 0; i < platforms.length; i++) {
    		String pname = getString(platforms[i], CL.CL_PLATFORM_NAME);
    		if(pname.toUpperCase().contains(platformHint.toUpperCase())) {
    			num = new int[1];
    	    	// The same count-then-fill pattern lists devices of every type, CPUs included, on
    	    	// a matching platform.
    	    	CL.clGetDeviceIDs(platforms[i], CL.CL_DEVICE_TYPE_ALL, 0, null, num);
    	    	cl_device_id[] devices = new cl_device_id[num[0]]; 
    	    	CL.clGetDeviceIDs(platforms[i], CL.CL_DEVICE_TYPE_ALL, num[0], devices, null);
    	    	for(int j = 0; j < devices.length; j++) {
    	    		String dname = getString(devices[j], CL.CL_DEVICE_NAME);
    	    		if(dname.toUpperCase().contains(deviceHint.toUpperCase())) {
    	    			NNDevice dev = new NNDevice(
    	    					platforms[i], 
    	    					devices[j], 
    	    					getString(platforms[i], CL.CL_PLATFORM_NAME), 
    	    					getString(devices[j], CL.CL_DEVICE_NAME), 
    	    					getLongArr(devices[j], CL.CL_DEVICE_MAX_WORK_ITEM_SIZES, 3), 
    	    					getLong(devices[j], CL.CL_DEVICE_MAX_WORK_GROUP_SIZE), 
    	    					getLong(devices[j], CL.CL_DEVICE_GLOBAL_MEM_SIZE), 
    	    					getLong(devices[j], CL.CL_DEVICE_LOCAL_MEM_SIZE)
							);
    	    			allDevices.add(dev);
    	    		}
    	    	}
    		}
    	}
    	// Copies the list in enumeration order, platform first and then device, so the first
    	// device of the first matching platform ends up at index 0.
    	NNDevice[] dev = new NNDevice[allDevices.size()];
    	for(int i = 0; i < dev.length; i++) {
    		dev[i] = allDevices.get(i);
    	}
    	return dev;
    }
    
    public static void printDevices() throws Exception {
    	int[] num = new int[1];
    	CL.clGetPlatformIDs(0, null, num);
    	cl_platform_id[] platforms = new cl_platform_id[num[0]];
    	CL.clGetPlatformIDs(num[0], platforms, null);
    	
    	for(int i = 0; i < platforms.length; i++) {
    		System.out.println(Integer.toString(i) + ":" + getString(platforms[i], CL.CL_PLATFORM_NAME));
    		num = new int[1];
        	CL.clGetDeviceIDs(platforms[i], CL.CL_DEVICE_TYPE_ALL, 0, null, num);
        	cl_device_id[] devices = new cl_device_id[num[0]]; 
        	CL.clGetDeviceIDs(platforms[i], CL.CL_DEVICE_TYPE_ALL, num[0], devices, null);
        
        	for(int j = 0; j < devices.length; j++) {
        		System.out.println("\t" + Integer.toString(j) + ":" + getString(devices[j], CL.CL_DEVICE_NAME));
        		long[] workDims = getLongArr(devices[j], CL.CL_DEVICE_MAX_WORK_ITEM_SIZES, 3);
        		System.out.println("\t\tWork dimensions: " + Long.toString(workDims[0]) + "," + Long.toString(workDims[1]) + "," + Long.toString(workDims[2]));
        		long workLimit = getLong(devices[j], CL.CL_DEVICE_MAX_WORK_GROUP_SIZE);
        		System.out.println("\t\tMax work size: " + Long.toString(workLimit));
        		long memSize = getLong(devices[j], CL.CL_DEVICE_GLOBAL_MEM_SIZE);
        		// Integer division truncates, e.g. 8589934592 bytes becomes 8192 MB, and
        		// 1610612735 bytes becomes 1535 MB.
        		memSize = memSize/1024/1024;
        		System.out.println("\t\tGlobal memory: " + Long.toString(memSize) + "MB");
        		long localMemSize = getLong(devices[j], CL.CL_DEVICE_LOCAL_MEM_SIZE);
        		localMemSize = localMemSize/1024;
        		System.out.println("\t\tLocal memory: " + Long.toString(localMemSize) + "KB");
        	}
    	}
    }
    
    public static GPUGraph createGraph(NNDevice dev, boolean applyBackprop) throws Exception {
	    cl_context_properties properties = new cl_context_properties();
		properties.addProperty(CL.CL_CONTEXT_PLATFORM, dev.getPlatform());
		// The context holds only this one device, and the queue is created on that same device.
		cl_context context = CL.clCreateContext(properties, 1, new cl_device_id[]{dev.getDevice()}, null, null, null);
		// A properties value of 0 gives a default in-order queue without profiling.
		cl_command_queue command_queue = CL.clCreateCommandQueue(context, dev.getDevice(), 0, null);
		return new GPUGraph(command_queue, context, dev.getDevice(), applyBackprop);
    }

    public static MultiGPUGraph createGraph(NNDevice dev1, NNDevice dev2, boolean applyBackprop) throws Exception {
    	// Each device gets its own context and queue through the single-device overload, and both
    	// sub-graphs share the same applyBackprop flag.
    	return new MultiGPUGraph(createGraph(dev1, applyBackprop), createGraph(dev2, applyBackprop), applyBackprop);
    }

    public static MultiGPUGraph createGraph(NNDevice dev1, double perf1, NNDevice dev2, double perf2, boolean applyBackprop) throws Exception {
    	// Each perf value is passed on next to the graph built for its device.
    	return new MultiGPUGraph(createGraph(dev1, applyBackprop), perf1, createGraph(dev2, applyBackprop), perf2, applyBackprop);
    }
    
    public static String getString(cl_device_id device, int paramName) {
        long size[] = new long[1];
        CL.clGetDeviceInfo(device, paramName, 0, null, size);
        byte buffer[] = new byte[(int)size[0]];
        CL.clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);
        // The reported size includes the terminating NUL byte, which length-1 drops; a size of 7
        // yields a six-character string.
        return new String(buffer, 0, buffer.length-1);
    }
    
    public static String getString(cl_platform_id platform, int paramName) {
        long size[] = new long[1];
        CL.clGetPlatformInfo(platform, paramName, 0, null, size);
        byte buffer[] = new byte[(int)size[0]];
        CL.clGetPlatformInfo(platform, paramName, buffer.length, Pointer.to(buffer), null);
        return new String(buffer, 0, buffer.length-1);
    }

    public static long[] getLongArr(cl_device_id device, int paramName, int size) {
    	// Eight bytes per element, e.g. 24 bytes for three values.
    	byte[] buffer = new byte[8*size];
    	CL.clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);
  
      ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length); 
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      byteBuffer.put(buffer);
      byteBuffer.flip();
      long[] toReturn = new long[size];
      for(int i = 0; i < size; i++) {
    	  // Absolute reads at byte offset i*8 ignore the buffer position, so element 2 comes from
    	  // bytes 16 to 23.
    	  toReturn[i] = byteBuffer.getLong(i*8);
      }
      byteBuffer.clear();
      return toReturn;
    }

    public static long getLong(cl_device_id device, int paramName) {
    	// Serves both 8-byte cl_ulong values and the work-group size, which is read here as an
    	// 8-byte value.
    	byte[] buffer = new byte[8];
    	CL.clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);
  
      ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length); 
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      byteBuffer.put(buffer);
      byteBuffer.flip();
      // This is a relative read, so the flip above is needed to bring the position back to 0
      // first.
      return byteBuffer.getLong();
    }
    
    public static boolean getBool(cl_device_id device, int paramName) {
    	// A cl_bool is a four-byte integer, read as getInt reads one; nonzero counts as true.
    	return getInt(device, paramName) != 0;
    }
    
    /**
     * Reads a 4-byte value with the same little-endian decoding as getLong.
     */
    public static int getInt(cl_device_id device, int paramName) {
    	byte[] buffer = new byte[4];
    	CL.clGetDeviceInfo(device, paramName, buffer.length, Pointer.to(buffer), null);
  
      ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length); 
      byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      byteBuffer.put(buffer);
      byteBuffer.flip();
      return byteBuffer.getInt();
    }
}
