/*
 * Runs Main.main with no arguments and checks its output: the three module lines in order, then
 * the CUDA self-test's success line.
 */
package dev.obvovan.multiengine;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertLinesMatch;

class MainTest {

    @Test
    void startLogsTheModulesThenRunsTheCudaSelfTest() {
        String output = StandardOutput.capture(() -> Main.main(new String[0]));

        // assertLinesMatch reads a line wrapped in >> as a fast-forward that skips actual lines
        // until the next expected one matches.
        assertLinesMatch(List.of(
                "Disabled MultiEngine Module: dev.obvovan.multiengine.modules.tracy.TracyEngineModule",
                "Disabled MultiEngine Module: dev.obvovan.multiengine.modules.cuda.CudaEngineModule",
                "Enabled MultiEngine Module: dev.obvovan.multiengine.modules.multithreading.MultiThreadingEngineModule",
                ">> CUDA initialization >>",
                "Тест пройден успешно",
                ">> CUDA cleanup >>"), output.lines().toList());
    }
}
