/*
 * Checks DefaultLogger's output format through StandardOutput: placeholders, level prefixes and
 * stack traces.
 */
package dev.obvovan.multiengine.basic;

import dev.obvovan.multiengine.StandardOutput;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultLoggerTest {

    @Test
    void placeholdersTakeTheArgumentsInOrderAndAThrowableItsStackTrace() {
        var logger = new DefaultLogger();
        var lines = StandardOutput.capture(() -> {
            logger.info("{} из {} готово: 100%", 3, 4);
            // Two placeholders and one argument: the second {} is printed as it stands.
            logger.warn("{} и {}", "один");
            logger.error("Сбой", new IllegalStateException("причина"));
        }).lines().toList();

        // info lines carry no level prefix, unlike warn and error.
        assertEquals("3 из 4 готово: 100%", lines.get(0));
        assertEquals("[WARN]: один и {}", lines.get(1));
        assertEquals("[ERROR]: Сбой", lines.get(2));
        assertEquals("java.lang.IllegalStateException: причина", lines.get(3));
        // strip drops the indentation printed before each stack frame.
        assertTrue(lines.get(4).strip().startsWith("at " + DefaultLoggerTest.class.getName()), lines.get(4));
    }
}
