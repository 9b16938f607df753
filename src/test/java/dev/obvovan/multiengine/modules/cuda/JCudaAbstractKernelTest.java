/*
 * Exercises JCudaAbstractKernel's failure paths against vector_multiply.cu: a kernel name absent
 * from a compiled file, and a source absent from the classpath.
 */
package dev.obvovan.multiengine.modules.cuda;

import dev.obvovan.multiengine.MultiEngine;
import dev.obvovan.multiengine.basic.DefaultExecutor;
import jcuda.CudaException;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JCudaAbstractKernelTest {

    private static class Kernel extends JCudaAbstractKernel {
    }

    @Test
    void initializeFailsOnAnAbsentKernelOrFileAndCleanupReleasesOnce() {
        MultiEngine.initialize(new DefaultExecutor());
        var kernel = new Kernel();

        assertThrows(CudaException.class, () -> kernel.initialize("vector_multiply.cu", "absentKernel"));
        // The module stays loaded after that failure, so cleanup must still release it.
        assertNotNull(kernel.getModule());
        kernel.cleanup();
        assertNull(kernel.getModule());
        assertNull(kernel.getContext());
        // Cleanup with module and context already cleared must not throw.
        assertDoesNotThrow(kernel::cleanup);

        var missing = assertThrows(IOException.class, () -> kernel.initialize("absent.cu", "runKernel"));
        // The message has to name the missing file.
        assertTrue(missing.getMessage().contains("absent.cu"), missing.getMessage());
        kernel.cleanup();
    }
}
