/*
 * An engine module with no load condition and nothing to run at shutdown, identified by the
 * ModulesBits.MULTITHREADING bit.
 */
package dev.obvovan.multiengine.modules.multithreading;

import dev.obvovan.multiengine.EngineModule;
import dev.obvovan.multiengine.ModulesBits;

import java.util.List;

public class MultiThreadingEngineModule implements EngineModule {

    /**
     * Registers no shutdown tasks.
     */
    @Override
    public void onLoad(List<Runnable> shutdownTasks) {
    }

    @Override
    public boolean canLoad() {
        return true;
    }

    @Override
    public int getModuleBits() {
        return ModulesBits.MULTITHREADING;
    }
}
