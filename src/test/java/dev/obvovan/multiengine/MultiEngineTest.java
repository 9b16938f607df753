/*
 * Checks that MultiEngine sets up only on its first initialize, falling back to DefaultExecutor
 * when given none. Also checks that Tracy's safe calls return empty results and do not throw while
 * the profiler is not started.
 */
package dev.obvovan.multiengine;

import dev.obvovan.multiengine.basic.DefaultExecutor;
import io.github.telsavik.tracy.Tracy;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MultiEngineTest {

    @Test
    void initializeWithoutExecutorInstallsTheDefaultAndASecondInitializeChangesNothing() {
        String output = StandardOutput.capture(MultiEngine::initialize);

        assertInstanceOf(DefaultExecutor.class, MultiEngine.getCurrentExecutor());
        assertTrue(output.contains("[WARN]: More than one 'EngineExecutor' has not been load"), output);
        assertTrue(output.contains("Enabled MultiEngine Module: dev.obvovan.multiengine.modules.multithreading.MultiThreadingEngineModule"), output);
        // The default executor's modules leave Tracy unloaded.
        assertFalse(MultiEngine.isTracyProfileLoaded());

        // Enables every module bit, so any effect of the second call would show as Tracy loading
        // or as a new executor.
        var allModules = new DefaultExecutor() {
            @Override
            public int getActiveModules() {
                return ModulesBits.ALL;
            }
        };
        // Empty output: the second call loads and logs nothing.
        assertEquals("", StandardOutput.capture(() -> MultiEngine.initialize(allModules)));
        assertInstanceOf(DefaultExecutor.class, MultiEngine.getCurrentExecutor());
        assertNotSame(allModules, MultiEngine.getCurrentExecutor());
        assertFalse(MultiEngine.isTracyProfileLoaded());
    }

    @Test
    void tracySafeCallsDoNothingBeforeTheProfilerStarts() {
        assertFalse(Tracy.isStarted());
        // 0 and Tracy.NULL are what these calls give before the profiler starts.
        assertEquals(0, Tracy.allocSourceLocationSafe(1, "MultiEngineTest.java", "test", "zone", 0));
        assertSame(Tracy.NULL, Tracy.zoneBeginSafe(1, 1));
        assertSame(Tracy.NULL, Tracy.zoneSafePush(1, 1));
        assertDoesNotThrow(Tracy::zoneSafePop);
        assertDoesNotThrow(Tracy::markFrameEnd);
    }
}
