/*
 * Holds one OpenCL device with its platform, both names, and the work-item, work-group and memory
 * limits read from it. Every field is final and set once by the constructor, and only the platform
 * and device handles have getters.
 */
package util;

import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

/**
 * An OpenCL device found by CLUtils.findDevice, with its platform and the limits read from it.
 */
public class NNDevice {

    private final cl_platform_id platform;
    private final cl_device_id device;
    private final String platformName;
    private final String deviceName;
    /**
     * The array passed in is kept as is, so later changes the caller makes to it show here.
     */
    private final long[] maxWorkItemSizes;
    private final long maxWorkGroupSize;
    private final long globalMemSize;
    private final long localMemSize;

    public NNDevice(cl_platform_id platform, cl_device_id device, String platformName, String deviceName,
            long[] maxWorkItemSizes, long maxWorkGroupSize, long globalMemSize, long localMemSize) {
        this.platform = platform;
        this.device = device;
        this.platformName = platformName;
        this.deviceName = deviceName;
        this.maxWorkItemSizes = maxWorkItemSizes;
        this.maxWorkGroupSize = maxWorkGroupSize;
        this.globalMemSize = globalMemSize;
        this.localMemSize = localMemSize;
    }

    public cl_platform_id getPlatform() {
        return platform;
    }

    public cl_device_id getDevice() {
        return device;
    }
}
