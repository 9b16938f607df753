/*
 * Checks SimpleProfiler's named timers: per-name statistics over repeated runs, ordering by
 * average time, and the errors for misuse.
 */
package dev.obvovan.multiengine.utils;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleProfilerTest {

    @Test
    void timersGatherStatisticsAndSortByAverage() throws InterruptedException {
        var profiler = new SimpleProfiler();
        for (int run = 0; run < 3; run++) {
            profiler.start("fast");
            // Three runs with nothing between start and stop keep fast's average far below slow's.
            profiler.stop("fast");
        }
        profiler.start("slow");
        Thread.sleep(20);
        // The 20 ms sleep gives slow a known lower bound on its time.
        long slowNs = profiler.stop("slow");

        var fast = profiler.getStatistics("fast");
        assertEquals(3, fast.getRunCount());
        // The average is the total over the run count as a double, within 1e-9.
        assertEquals(fast.getTotalTimeNs() / 3.0, fast.getAverageTimeNs(), 1e-9);
        assertTrue(fast.getMinTimeNs() <= fast.getAverageTimeNs() && fast.getAverageTimeNs() <= fast.getMaxTimeNs());
        assertTrue(slowNs >= 20_000_000L);
        // One run, so its only time is also its maximum.
        assertEquals(slowNs, profiler.getStatistics("slow").getMaxTimeNs());
        // Without a SortOrder the list is ascending by average.
        assertEquals(List.of("fast", "slow"), profiler.getAllStatistics().stream().map(SimpleProfiler.TimerStatistics::getName).toList());
        assertEquals(List.of("slow", "fast"), profiler.getAllStatistics(SimpleProfiler.SortOrder.DESCENDING).stream()
                .map(SimpleProfiler.TimerStatistics::getName).toList());
    }

    @Test
    void startingARunningTimerOrStoppingAnUnknownOneThrowsAndResetDropsAll() {
        var profiler = new SimpleProfiler();
        profiler.start("running");

        assertThrows(IllegalStateException.class, () -> profiler.start("running"));
        assertThrows(IllegalStateException.class, () -> profiler.stop("unknown"));

        profiler.reset();
        assertTrue(profiler.getAllStatistics().isEmpty());
        // reset also forgot the running timer, so stopping it fails like stopping an unknown one.
        assertThrows(IllegalStateException.class, () -> profiler.stop("running"));
    }
}
