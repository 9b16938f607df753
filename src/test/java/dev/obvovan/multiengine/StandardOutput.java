/*
 * Collects what an action prints to System.out, through a UTF-8 stream so that non-ASCII text
 * decodes intact.
 */
package dev.obvovan.multiengine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class StandardOutput {

    /**
     * What the action prints on System.out, where DefaultLogger writes.
     */
    public static String capture(Runnable action) {
        var original = System.out;
        var buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // The finally restores System.out even when the action throws.
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
