/*
 * Prints every message to standard output. error, warn and debug prefix a level tag and hand off
 * to the matching info overload, so all formatting happens in info.
 */
package dev.obvovan.multiengine.basic;

import dev.obvovan.multiengine.EngineLogger;

public class DefaultLogger implements EngineLogger {

    @Override
    public void info(String message) {
        System.out.println(message);
    }

    @Override
    public void info(String message, Object... objects) {
        // Each {} takes the next argument in order; the rest of the message is printed as it is.
        var line = new StringBuilder();
        // from marks the first unprinted character; each match copies the text before the
        // placeholder, then the argument.
        int from = 0;
        // Example: "a {} b {}" with the single argument 1 prints "a 1 b {}": the match at index 2
        // sets from to 4, and the tail is copied as it is.
        for (Object object : objects) {
            int at = message.indexOf("{}", from);
            // Arguments beyond the placeholders are dropped, and placeholders beyond the arguments
            // stay as literal {} text.
            if (at < 0) {
                break;
            }
            line.append(message, from, at).append(object);
            from = at + 2;
        }
        System.out.println(line.append(message, from, message.length()));
    }

    @Override
    public void info(String message, Throwable throwable) {
        // The stack trace follows the message.
        System.out.println(message);
        // printStackTrace writes to System.out here, so the trace and the message share one
        // stream.
        throwable.printStackTrace(System.out);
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
