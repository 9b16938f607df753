/*
 * Runs a CUDA kernel on a 1000-element float vector and checks on the host that each output equals
 * twice its input, printing each mismatch and then a pass or fail line. The steps run in a fixed
 * order: get the kernel through initialize, allocate two device buffers, copy the input, launch,
 * synchronize, copy back, compare and free.
 */
package dev.obvovan.multiengine.test;

import dev.obvovan.multiengine.modules.cuda.JCudaAbstractKernel;

import java.io.IOException;

import jcuda.CudaException;
import jcuda.Pointer;
import jcuda.Sizeof;
import jcuda.driver.CUdeviceptr;
import jcuda.driver.CUfunction;

import static jcuda.driver.JCudaDriver.*;

public class VectorMultiplyTest extends JCudaAbstractKernel {
    
    public void runTest() throws CudaException, IOException {
        CUfunction function = initialize("vector_multiply.cu", "runKernel");
        
        int size = 1000;
        float[] input = new float[size];
        float[] output = new float[size];
        for (int i = 0; i < size; i++) {
            input[i] = i;
        }
        
        CUdeviceptr d_input = new CUdeviceptr();
        cuMemAlloc(d_input, size * Sizeof.FLOAT);
        
        CUdeviceptr d_output = new CUdeviceptr();
        cuMemAlloc(d_output, size * Sizeof.FLOAT);
        
        cuMemcpyHtoD(d_input, Pointer.to(input), size * Sizeof.FLOAT);
        
        // The driver API takes a pointer to an array of per-argument pointers, in the order the
        // kernel declares them: input, output, element count.
        Pointer kernelParams = Pointer.to(
            Pointer.to(d_input),
            Pointer.to(d_output),
            Pointer.to(new int[]{size})
        );
        
        int blockSize = 256;
        // Ceiling division, so every element gets a thread. For example, (1000 + 255) / 256 = 4
        // blocks, or 1024 threads, which is 24 more than size.
        int gridSize = (size + blockSize - 1) / blockSize;
        
        cuLaunchKernel(function,
            gridSize, 1, 1,
            blockSize, 1, 1,
            0, null,
            kernelParams, null);
        
        // The launch is asynchronous, so the kernel must finish before results are copied back.
        cuCtxSynchronize();
        
        cuMemcpyDtoH(Pointer.to(output), d_output, size * Sizeof.FLOAT);
        
        boolean success = true;
        for (int i = 0; i < size; i++) {
            // Compares with a small tolerance instead of exact float equality.
            if (Math.abs(output[i] - input[i] * 2.0f) > 1e-5) {
                System.out.printf("Ошибка: input[%d]=%.1f, output[%d]=%.1f (ожидалось %.1f)\n",
                    i, input[i], i, output[i], input[i] * 2.0f);
                success = false;
            }
        }
        
        System.out.println(success ? "Тест пройден успешно" : "Тест не пройден");
        
        cuMemFree(d_input);
        cuMemFree(d_output);
    }
}
