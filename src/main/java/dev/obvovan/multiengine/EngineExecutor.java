/*
 * Supplies loggers, a name and a module bit mask that defaults to 0.
 */
package dev.obvovan.multiengine;

public interface EngineExecutor {

    EngineLogger getLogger();

    EngineLogger createLogger(String loggerName);

    String getName();

    default int getActiveModules() {
        return 0;
    }

}
