/*
 * Engine module that starts the Tracy profiler when loaded and queues the matching shutdown,
 * reporting the Tracy profiler bit.
 */
package dev.obvovan.multiengine.modules.tracy;

import dev.obvovan.multiengine.EngineModule;
import dev.obvovan.multiengine.ModulesBits;

import io.github.telsavik.tracy.Tracy;

import java.util.List;

public class TracyEngineModule implements EngineModule {
    @Override
    public void onLoad(List<Runnable> shutdownTasks) {
        Tracy.startupProfilerSafe();

        // Queued even if startup failed, because shutdownProfilerSafe returns at once when the
        // profiler never started.
        shutdownTasks.add(Tracy::shutdownProfilerSafe);
    }

    @Override
    public boolean canLoad() {
        return true;
    }

    @Override
    public int getModuleBits() {
        return ModulesBits.TRACY_PROFILER;
    }
}
