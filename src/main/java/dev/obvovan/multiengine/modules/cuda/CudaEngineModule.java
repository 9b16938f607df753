/*
 * CUDA module that is never enabled, since canLoad returns false and onLoad does nothing, yet its
 * test can still run through invokeTest.
 */
package dev.obvovan.multiengine.modules.cuda;

import dev.obvovan.multiengine.EngineModule;
import dev.obvovan.multiengine.ModulesBits;
import dev.obvovan.multiengine.test.VectorMultiplyTest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

public class CudaEngineModule implements EngineModule {

    @Override
    public void onLoad(List<Runnable> shutdownTasks) {


    }

    @Override
    public boolean canLoad() {
        return false;
    }

    /**
     * Runs VectorMultiplyTest, which prints its result, and releases what it holds.
     */
    @Override
    public void invokeTest() {
        var test = new VectorMultiplyTest();
        try {
            test.runTest();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked because invokeTest declares no
            // exceptions.
            throw new UncheckedIOException(e);
        } finally {
            // cleanup runs on success and on any failure, including unchecked ones.
            test.cleanup();
        }
    }

    @Override
    public int getModuleBits() {
        return ModulesBits.NVIDIA_CUDA;
    }
}
