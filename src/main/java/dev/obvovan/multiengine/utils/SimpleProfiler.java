package dev.obvovan.multiengine.utils;

import dev.obvovan.multiengine.EngineLogger;
import dev.obvovan.multiengine.MultiEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named timers, each started and stopped repeatedly, that accumulate total, minimum and maximum
 * time and a run count. Each name has at most one running interval, so starting a running name
 * throws, even from another thread.
 */
public class SimpleProfiler {
    // Используем ConcurrentHashMap для корректной работы в многопоточной среде
    private final Map<String, Timer> timers = new ConcurrentHashMap<>();

    public EngineLogger getLogger() {
        return MultiEngine.getCurrentExecutor().getLogger();
    }

    // Перечисление для задания порядка сортировки результатов
    public enum SortOrder {
        ASCENDING, DESCENDING
    }

    // Внутренний класс для хранения статистики по таймерам.
    // Используем AtomicLong для startTime, чтобы безопасно проверять состояние запуска таймера.
    private static class Timer {
        private final String name;
        private final AtomicLong startTime = new AtomicLong(-1); // -1 означает, что таймер не запущен
        private long totalTimeNs; // общее время в наносекундах
        private long minTimeNs;   // минимальное время в наносекундах
        private long maxTimeNs;   // максимальное время в наносекундах
        private long runCount;    // количество запусков

        Timer(String name) {
            this.name = name;
            // minTimeNs начинается с Long.MAX_VALUE, чтобы первый замер его заменил
            this.totalTimeNs = 0;
            this.minTimeNs = Long.MAX_VALUE;
            this.maxTimeNs = 0;
            this.runCount = 0;
        }

        // Запускает таймер, выбрасывается исключение, если таймер уже запущен
        synchronized void start() {
            if (startTime.get() != -1) {
                throw new IllegalStateException("Timer '" + name + "' is already running");
            }
            startTime.set(System.nanoTime());
        }

        // Останавливает таймер и обновляет статистику; если таймер не был запущен, выбрасывается исключение
        synchronized long stop() {
            // The running mark is read and cleared in one step, so two concurrent stops cannot
            // both record the same interval.
            long currentStartTime = startTime.getAndSet(-1);
            if (currentStartTime == -1) {
                throw new IllegalStateException("Timer '" + name + "' was not started");
            }
            long elapsedTimeNs = System.nanoTime() - currentStartTime;
            updateStatistics(elapsedTimeNs);
            return elapsedTimeNs;
        }

        // Обновляет статистику таймера
        private synchronized void updateStatistics(long elapsedTimeNs) {
            totalTimeNs += elapsedTimeNs;
            minTimeNs = Math.min(minTimeNs, elapsedTimeNs);
            maxTimeNs = Math.max(maxTimeNs, elapsedTimeNs);
            runCount++;
        }

        // Возвращает статистику таймера в виде нового объекта (чтобы не экспортировать внутренее состояние)
        synchronized TimerStatistics getStatistics() {
            return new TimerStatistics(name, totalTimeNs, minTimeNs, maxTimeNs, runCount);
        }
    }

    // Публичный класс, возвращающий статистику по таймеру
    public static class TimerStatistics {
        private final String name;
        private final long totalTimeNs;
        private final long minTimeNs;
        private final long maxTimeNs;
        private final long runCount;

        TimerStatistics(String name, long totalTimeNs, long minTimeNs, long maxTimeNs, long runCount) {
            this.name = name;
            this.totalTimeNs = totalTimeNs;
            // Если таймер ещё не запускался ни разу, minTimeNs равен Long.MAX_VALUE, заменим на 0
            this.minTimeNs = (minTimeNs == Long.MAX_VALUE) ? 0 : minTimeNs;
            this.maxTimeNs = maxTimeNs;
            this.runCount = runCount;
        }

        public String getName() {
            return name;
        }

        public long getTotalTimeNs() {
            return totalTimeNs;
        }

        public long getMinTimeNs() {
            return minTimeNs;
        }

        public long getMaxTimeNs() {
            return maxTimeNs;
        }

        public long getRunCount() {
            return runCount;
        }

        // Среднее время выполнения в наносекундах
        public double getAverageTimeNs() {
            // Returns 0 for a timer that was never stopped, which avoids dividing by zero.
            return runCount == 0 ? 0 : ((double) totalTimeNs / runCount);
        }

        @Override
        public String toString() {
            return String.format(
                    "Timer '%s': runCount=%d, totalTimeMs=%.3f, avgTimeMs=%.3f, minTimeMs=%.3f, maxTimeMs=%.3f",
                    name,
                    runCount,
                    totalTimeNs / 1_000_000.0,
                    getAverageTimeNs() / 1_000_000.0,
                    minTimeNs / 1_000_000.0,
                    maxTimeNs / 1_000_000.0
            );
        }
    }

    // Запускает (или создаёт, если не существует) таймер с заданным именем
    public void start(String timerName) {
        Objects.requireNonNull(timerName, "Timer name cannot be null");
        // computeIfAbsent creates at most one Timer per name, so two threads starting a new name
        // share it and the second one throws.
        Timer timer = timers.computeIfAbsent(timerName, Timer::new);
        timer.start();
    }

    // Останавливает таймер с заданным именем и возвращает время выполнения (в наносекундах)
    public long stop(String timerName) {
        Objects.requireNonNull(timerName, "Timer name cannot be null");
        // stop never creates a timer, so stopping an unknown name throws.
        Timer timer = timers.get(timerName);
        if (timer == null) {
            throw new IllegalStateException("Timer '" + timerName + "' does not exist");
        }
        return timer.stop();
    }

    // Возвращает статистику по таймеру с именем timerName
    public TimerStatistics getStatistics(String timerName) {
        Objects.requireNonNull(timerName, "Timer name cannot be null");
        Timer timer = timers.get(timerName);
        // Unlike stop, an unknown name gives null here.
        return timer != null ? timer.getStatistics() : null;
    }

    // Возвращает список статистик по всем таймерам, отсортированных по заданному порядку
    public List<TimerStatistics> getAllStatistics(SortOrder sortOrder) {
        List<TimerStatistics> statistics = new ArrayList<>();
        // Each snapshot is taken under its own timer's lock, but the list is not one point-in-time
        // view of all timers.
        timers.forEach((name, timer) -> statistics.add(timer.getStatistics()));
        // Сортировка по средней длительности выполнения
        statistics.sort(Comparator.comparingDouble(TimerStatistics::getAverageTimeNs));
        if (sortOrder == SortOrder.DESCENDING) {
            Collections.reverse(statistics);
        }
        return statistics;
    }

    // Возвращает карту (Map) статистик по всем таймерам, где ключ — имя таймера
    public Map<String, TimerStatistics> getAllStatisticsMap() {
        // The result is a new map, so changing it does not affect the timers.
        Map<String, TimerStatistics> statistics = new ConcurrentHashMap<>();
        timers.forEach((name, timer) -> statistics.put(name, timer.getStatistics()));
        return statistics;
    }

    // Возвращает список статистик по всем таймерам с сортировкой по возрастанию
    public List<TimerStatistics> getAllStatistics() {
        return getAllStatistics(SortOrder.ASCENDING);
    }

    // Сбрасывает все таймеры и их статистику
    public void reset() {
        // A timer that is running when this is called is dropped, so a later stop of that name
        // throws "does not exist".
        timers.clear();
    }
}
