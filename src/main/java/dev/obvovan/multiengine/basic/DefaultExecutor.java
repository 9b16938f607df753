/*
 * Default executor backed by DefaultLogger, which prints to standard output; it requests only the
 * multithreading module.
 */
package dev.obvovan.multiengine.basic;

import dev.obvovan.multiengine.EngineExecutor;
import dev.obvovan.multiengine.EngineLogger;
import dev.obvovan.multiengine.ModulesBits;

public class DefaultExecutor implements EngineExecutor {

    private final DefaultLogger defaultLogger = new DefaultLogger();

    @Override
    public EngineLogger getLogger() {
        return defaultLogger;
    }

    @Override
    public EngineLogger createLogger(String loggerName) {
        // Returns a new logger on each call and ignores loggerName, unlike getLogger, which always
        // returns the one shared instance.
        return new DefaultLogger();
    }

    @Override
    public String getName() {
        return "DefaultExecutor";
    }

    @Override
    public int getActiveModules() {
        // Requests mask 2, so only modules sharing bit 2 can be enabled.
        return ModulesBits.MULTITHREADING;
    }
}
