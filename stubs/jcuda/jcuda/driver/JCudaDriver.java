// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda.driver;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.Sizeof;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Device memory is host memory behind the addresses that cuMemAlloc hands out; cuLaunchKernel
 * runs the kernel's PTX on the CPU and returns when every thread is done. A failing call returns
 * its CUDA error code, or throws CudaException once setExceptionsEnabled(true) was called.
 */
public class JCudaDriver {

    enum Error {
        CUDA_ERROR_INVALID_VALUE(1),
        CUDA_ERROR_INVALID_DEVICE(101),
        CUDA_ERROR_FILE_NOT_FOUND(301),
        CUDA_ERROR_INVALID_HANDLE(400),
        CUDA_ERROR_NOT_FOUND(500),
        CUDA_ERROR_ILLEGAL_ADDRESS(700),
        CUDA_ERROR_ILLEGAL_INSTRUCTION(715);

        private final int code;

        Error(int code) {
            this.code = code;
        }
    }

    static final class Failure extends RuntimeException {
        private final Error error;

        Failure(Error error, String detail) {
            super(error + ": " + detail);
            this.error = error;
        }
    }

    private static final NavigableMap<Long, ByteBuffer> memory = new ConcurrentSkipListMap<>();
    private static final AtomicLong nextAddress = new AtomicLong(0x10000);

    private static volatile boolean exceptionsEnabled;

    public static void setExceptionsEnabled(boolean enabled) {
        exceptionsEnabled = enabled;
    }

    public static int cuInit(int flags) {
        // Always 0 here whatever the flags; the real cuInit rejects nonzero flags.
        return 0;
    }

    public static int cuDeviceGet(CUdevice device, int ordinal) {
        return call(() -> {
            if (ordinal != 0) {
                throw new Failure(Error.CUDA_ERROR_INVALID_DEVICE, "the stand-in has device 0 only");
            }
        });
    }

    public static int cuCtxCreate(CUcontext context, int flags, CUdevice device) {
        // Only marks the context created; flags and device are ignored, where the real call
        // creates a context on that device.
        return call(() -> context.created = true);
    }

    public static int cuCtxDestroy(CUcontext context) {
        return call(() -> {
            if (!context.created) {
                throw new Failure(Error.CUDA_ERROR_INVALID_HANDLE, "context not created or already destroyed");
            }
            context.created = false;
        });
    }

    public static int cuCtxSynchronize() {
        // Returns at once here, since cuLaunchKernel has already finished; the real call waits for
        // the device.
        return 0;
    }

    public static int cuModuleLoad(CUmodule module, String fileName) {
        return call(() -> {
            try {
                // Any readable file is taken as PTX text without a check; the real driver rejects
                // a file that is not a valid module when it loads it.
                module.ptx = Files.readString(Path.of(fileName));
            } catch (IOException e) {
                throw new Failure(Error.CUDA_ERROR_FILE_NOT_FOUND, fileName);
            }
        });
    }

    public static int cuModuleUnload(CUmodule module) {
        return call(() -> {
            requireLoaded(module);
            module.ptx = null;
        });
    }

    public static int cuModuleGetFunction(CUfunction function, CUmodule module, String name) {
        return call(() -> {
            requireLoaded(module);
            function.kernel = PtxKernel.parse(module.ptx, name);
            if (function.kernel == null) {
                throw new Failure(Error.CUDA_ERROR_NOT_FOUND, "no kernel entry named " + name);
            }
        });
    }

    public static int cuMemAlloc(CUdeviceptr pointer, long bytes) {
        return call(() -> {
            // Blocks start 256-byte aligned, as on a device, with a gap after each, so that an
            // access past a block's end fails.
            pointer.address = nextAddress.getAndAdd((bytes + 255) / 256 * 256 + 256);
            // A request for zero bytes gets an empty block here; the real cuMemAlloc returns
            // CUDA_ERROR_INVALID_VALUE for a size of 0.
            memory.put(pointer.address, ByteBuffer.allocate((int) bytes));
        });
    }

    public static int cuMemFree(CUdeviceptr pointer) {
        return call(() -> {
            if (memory.remove(pointer.address) == null) {
                throw new Failure(Error.CUDA_ERROR_INVALID_VALUE, "no allocation at 0x" + Long.toHexString(pointer.address));
            }
        });
    }

    public static int cuMemcpyHtoD(CUdeviceptr destination, Pointer source, long bytes) {
        return call(() -> copy(source, region(destination.address, bytes), true));
    }

    public static int cuMemcpyDtoH(Pointer destination, CUdeviceptr source, long bytes) {
        return call(() -> copy(destination, region(source.address, bytes), false));
    }

    public static int cuLaunchKernel(CUfunction function,
                                     int gridDimX, int gridDimY, int gridDimZ,
                                     int blockDimX, int blockDimY, int blockDimZ,
                                     int sharedMemBytes, CUstream stream,
                                     Pointer kernelParams, Pointer extra) {
        // sharedMemBytes, stream and extra are ignored here, unlike in the real driver.
        return call(() -> {
            if (function.kernel == null) {
                throw new Failure(Error.CUDA_ERROR_INVALID_HANDLE, "function not loaded");
            }
            // Each parameter is a pointer to its value: a device pointer, an int or a float.
            var parameters = (Pointer[]) kernelParams.target();
            var arguments = new long[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                Object value = parameters[i].target();
                if (value instanceof int[] ints) {
                    arguments[i] = ints[0];
                } else if (value instanceof float[] floats) {
                    arguments[i] = Float.floatToRawIntBits(floats[0]);
                } else {
                    arguments[i] = ((CUdeviceptr) ((Pointer[]) value)[0]).address;
                }
            }
            function.kernel.launch(new int[]{gridDimX, gridDimY, gridDimZ},
                    new int[]{blockDimX, blockDimY, blockDimZ}, arguments);
        });
    }

    /**
     * The bytes of device memory from address on, little-endian as on a device.
     */
    static ByteBuffer region(long address, long bytes) {
        var block = memory.floorEntry(address);
        if (block == null || address - block.getKey() + bytes > block.getValue().capacity()) {
            throw new Failure(Error.CUDA_ERROR_ILLEGAL_ADDRESS, bytes + " bytes at 0x" + Long.toHexString(address));
        }
        return block.getValue().slice((int) (address - block.getKey()), (int) bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void copy(Pointer host, ByteBuffer device, boolean toDevice) {
        int count = device.capacity() / Sizeof.FLOAT;
        if (host.target() instanceof float[] floats && toDevice) {
            device.asFloatBuffer().put(floats, 0, count);
        } else if (host.target() instanceof float[] floats) {
            device.asFloatBuffer().get(floats, 0, count);
        } else if (host.target() instanceof int[] ints && toDevice) {
            device.asIntBuffer().put(ints, 0, count);
        } else if (host.target() instanceof int[] ints) {
            device.asIntBuffer().get(ints, 0, count);
        } else {
            throw new Failure(Error.CUDA_ERROR_INVALID_VALUE, "the stand-in copies float[] and int[] arrays only");
        }
    }

    private static void requireLoaded(CUmodule module) {
        if (module.ptx == null) {
            throw new Failure(Error.CUDA_ERROR_INVALID_HANDLE, "module not loaded or already unloaded");
        }
    }

    private static int call(Runnable driverCall) {
        try {
            driverCall.run();
            return 0;
        } catch (Failure failure) {
            if (exceptionsEnabled) {
                throw new CudaException(failure.getMessage());
            }
            return failure.error.code;
        }
    }
}
