package dev.obvovan.multiengine.basic;

import dev.obvovan.multiengine.EngineLogger;

/**
 * Every level goes through info with a level tag in front; all output goes to standard output.
 */
public class DefaultLogger implements EngineLogger {

    @Override
    public void info(String message) {
        System.out.println(message);
    }

    @Override
    public void info(String message, Object... objects) {
        // The message is used as a printf format, with %n appending the line separator. A stray
        // '%' in it can make printf throw.
        System.out.printf(message + "%n", objects);
    }

    @Override
    public void info(String message, Throwable throwable) {
        // The throwable is only a format argument, so it appears only if the message has a
        // matching specifier such as %s.
        System.out.printf(message + "%n", throwable);
    }

    @Override
    public void error(String message) {
        info("[ERROR]: " + message);
    }

    @Override
    public void error(String message, Object... objects) {
        info("[ERROR]: " + message, objects);
    }

    @Override
    public void error(String message, Throwable throwable) {
        info("[ERROR]: " + message, throwable);
    }

    @Override
    public void warn(String message) {
        info("[WARN]: " + message);
    }

    @Override
    public void warn(String message, Object... objects) {
        info("[WARN]: " + message, objects);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        info("[WARN]: " + message, throwable);
    }

    @Override
    public void debug(String message) {
        info("[DEBUG]: " + message);
    }

    @Override
    public void debug(String message, Object... objects) {
        info("[DEBUG]: " + message, objects);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        info("[DEBUG]: " + message, throwable);
    }
}
