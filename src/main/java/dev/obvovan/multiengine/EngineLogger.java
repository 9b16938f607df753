/*
 * Declares logging at four levels, each taking a plain message, a message with placeholder
 * arguments, or a message with a throwable.
 */
package dev.obvovan.multiengine;

/**
 * Each {} in a message stands for the next argument, in order.
 */
public interface EngineLogger {

    void info(String message);

    void info(String message, Object... objects);

    /**
     * DefaultLoggerTest checks that DefaultLogger prints the throwable's stack trace after the
     * message.
     */
    void info(String message, Throwable throwable);

    void error(String message);

    void error(String message, Object... objects);

    void error(String message, Throwable throwable);

    void warn(String message);

    void warn(String message, Object... objects);

    void warn(String message, Throwable throwable);

    void debug(String message);

    void debug(String message, Object... objects);

    void debug(String message, Throwable throwable);
}
