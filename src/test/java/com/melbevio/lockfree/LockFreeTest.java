/*
 * Tests the lock-free list, map and SingleRef. The concurrent cases go through runTogether, which
 * holds THREADS tasks at one latch and releases them together so that they contend.
 */
package com.melbevio.lockfree;

import com.melbevio.lockfree.list.LockFreeList;
import com.melbevio.lockfree.map.LockFreeMap;
import com.melbevio.lockfree.singleton.SingleRef;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LockFreeTest {

    private static final int THREADS = 8;

    /**
     * Runs the task on THREADS threads released at once, and returns what each returned.
     */
    private static <T> List<T> runTogether(Callable<T> task) throws Exception {
        var pool = Executors.newFixedThreadPool(THREADS);
        var start = new CountDownLatch(1);
        var futures = new ArrayList<Future<T>>();
        for (int thread = 0; thread < THREADS; thread++) {
            futures.add(pool.submit(() -> {
                start.await();
                return task.call();
            }));
        }
        start.countDown();
        var results = new ArrayList<T>();
        for (var future : futures) {
            results.add(future.get());
        }
        pool.shutdown();
        return results;
    }

    @Test
    void listKeepsConcurrentAppendsInEachThreadsOrderAndRemoves() throws Exception {
        // Fragments of 8 mean 4000 appends cross about 500 fragment boundaries, which exercises
        // the link-and-advance path under contention.
        LockFreeList<Integer> list = LockFreeList.newList(8);
        int perThread = 500;
        var nextThread = new AtomicInteger();
        runTogether(() -> {
            // Each thread takes its own block, e.g. the third to start gets 1000 to 1499, so value
            // / perThread names its owner.
            int first = nextThread.getAndIncrement() * perThread;
            IntStream.range(first, first + perThread).forEach(list::append);
            return null;
        });

        var all = list.stream().toList();
        assertEquals(THREADS * perThread, new HashSet<>(all).size());
        for (int thread = 0; thread < THREADS; thread++) {
            int first = thread * perThread;
            // One thread claims slots in increasing order, so its values must come back in the
            // order it appended them.
            assertEquals(IntStream.range(first, first + perThread).boxed().toList(),
                    all.stream().filter(value -> value / perThread == first / perThread).toList());
        }

        var odd = list.removeAll(value -> value % 2 == 1);
        assertEquals(0, list.findAll(value -> value % 2 == 1).count());
        assertEquals(THREADS * perThread / 2, odd.count());
        // The oldest live element is the first even value in append order.
        assertEquals(all.stream().filter(value -> value % 2 == 0).findFirst(), list.removeFirst());
        // 1002 cannot have been taken by removeFirst, since its thread appended 1000 before it.
        assertEquals(Optional.of(1002), list.remove(1002));
        assertEquals(Optional.empty(), list.remove(1002));
        assertEquals(THREADS * perThread / 2 - 2, list.size());
    }

    @Test
    void mapKeepsTheNewestValueAndRemovesOnlyItsKey() {
        LockFreeMap<String, Integer> map = LockFreeMap.newMap(1);
        map.put(null, 0);
        map.put("b", 2);
        map.put("a", 1);
        map.put("a", 3);

        assertEquals(Optional.of(3), map.get("a"));
        // getAll gives every value put for the key, oldest first, while get gave the newest.
        assertEquals(List.of(1, 3), map.getAll("a").toList());
        assertEquals(4, map.size());

        assertTrue(map.remove("a"));
        assertEquals(Optional.empty(), map.get("a"));
        assertEquals(Optional.of(2), map.get("b"));
        assertEquals(Optional.of(0), map.get(null));
        assertFalse(map.remove("a"));
        // Removing a dropped both of its entries, leaving null and b.
        assertEquals(2, map.size());
        // Arrays.asList because List.of rejects null elements.
        assertEquals(new HashSet<>(Arrays.asList(null, "b")), new HashSet<>(map.stream().map(Entry::getKey).toList()));

        LockFreeMap<Integer, String> spread = LockFreeMap.newMap(16, 4);
        // Integer.hashCode(-5) is -5; floorMod(-5, 16) gives 11, where % would give the invalid
        // index -5.
        spread.put(-5, "negative hash");
        assertEquals(Optional.of("negative hash"), spread.get(-5));
    }

    @Test
    void singleRefRunsTheSupplierOnceForAllThreads() throws Exception {
        var calls = new AtomicInteger();
        var ref = new SingleRef<>(() -> {
            calls.incrementAndGet();
            // Parks 50 ms so that the other threads call get while the supplier is still running.
            LockSupport.parkNanos(50_000_000);
            return new Object();
        });

        var instances = runTogether(ref::get);

        assertEquals(1, calls.get());
        assertTrue(instances.stream().allMatch(instance -> instance == instances.get(0)));
    }
}
