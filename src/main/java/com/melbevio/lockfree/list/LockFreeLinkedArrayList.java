/*
 * Lets many threads append and remove without locks. append claims an index on the tail fragment
 * with getAndIncrement; when the index is past the end, it links a successor, advances tail and
 * retries. Readers and removers walk from head through next links and look only at the first
 * filled() slots of each fragment. Removal is a compareAndSet from the element just read to
 * REMOVED, so when two threads race for one element exactly one of them gets it.
 */
package com.melbevio.lockfree.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A chain of array fragments. An append claims the next slot of the last fragment, and links a
 * new fragment when that one is full; a removal swaps the element out of its slot for REMOVED.
 * Slots are never reused, so the slot order is the append order. An empty slot is one claimed
 * by an append that has not written it yet, which is why null elements are refused.
 */
public class LockFreeLinkedArrayList<E> implements LockFreeList<E> {

    /**
     * Compared by identity only; being private, no element a caller passes in can be this object.
     */
    private static final Object REMOVED = new Object();

    private final int fragmentSize;
    private final Fragment head;
    private final AtomicReference<Fragment> tail;

    public LockFreeLinkedArrayList(int fragmentSize) {
        this.fragmentSize = fragmentSize;
        this.head = new Fragment();
        this.tail = new AtomicReference<>(head);
    }

    private class Fragment {
        /**
         * Counts claims, not writes: each append that finds the fragment full still increments it,
         * so it can pass fragmentSize.
         */
        private final AtomicReferenceArray<Object> slots = new AtomicReferenceArray<>(fragmentSize);
        private final AtomicInteger claimed = new AtomicInteger();
        private final AtomicReference<Fragment> next = new AtomicReference<>();

        int filled() {
            // Caps the count to the slots that may hold an element, e.g. fragmentSize 8 after 11
            // claims gives 8.
            return Math.min(claimed.get(), fragmentSize);
        }
    }

    @Override
    public boolean append(E element) {
        Objects.requireNonNull(element);
        while (true) {
            var last = tail.get();
            // Each caller gets a distinct index, so two appends never share a slot.
            int slot = last.claimed.getAndIncrement();
            if (slot < fragmentSize) {
                // Until this write the slot reads null, which readers treat as absent.
                last.slots.set(slot, element);
                return true;
            }
            // Full: link a new fragment, unless another thread did, and move the tail on.
            last.next.compareAndSet(null, new Fragment());
            // Only a thread whose expected value still matches moves tail; the others loop and
            // read the new tail.
            tail.compareAndSet(last, last.next.get());
        }
    }

    @Override
    public Optional<E> removeFirst() {
        return removeMatching(element -> true, false).stream().findFirst();
    }

    @Override
    public Optional<E> remove(E element) {
        return removeMatching(candidate -> Objects.equals(candidate, element), false).stream().findFirst();
    }

    @Override
    public Stream<E> removeAll(Predicate<E> predicate) {
        return removeMatching(predicate, true).stream();
    }

    @Override
    public Stream<E> stream() {
        // Lazy: slots are read as the caller consumes the stream, so appends and removals made
        // meanwhile may or may not show.
        return fragments().flatMap(fragment -> IntStream.range(0, fragment.filled()).mapToObj(fragment.slots::get))
                .filter(LockFreeLinkedArrayList::isLive)
                .map(this::cast);
    }

    @Override
    public Stream<E> findAll(Predicate<E> predicate) {
        return stream().filter(predicate);
    }

    @Override
    public long size() {
        return stream().count();
    }

    /**
     * Oldest first; stops after the first removal unless all is set. An element another thread
     * removes first is skipped.
     */
    private List<E> removeMatching(Predicate<E> predicate, boolean all) {
        var removed = new ArrayList<E>();
        for (var fragment = head; fragment != null; fragment = fragment.next.get()) {
            // filled() is read again on each step, so slots claimed during the walk are still
            // visited.
            for (int slot = 0; slot < fragment.filled(); slot++) {
                Object value = fragment.slots.get(slot);
                if (isLive(value) && predicate.test(cast(value))
                        && fragment.slots.compareAndSet(slot, value, REMOVED)) {
                    removed.add(cast(value));
                    if (!all) {
                        return removed;
                    }
                }
            }
        }
        return removed;
    }

    private Stream<Fragment> fragments() {
        return Stream.iterate(head, Objects::nonNull, fragment -> fragment.next.get());
    }

    private static boolean isLive(Object value) {
        return value != null && value != REMOVED;
    }

    @SuppressWarnings("unchecked")
    private E cast(Object value) {
        return (E) value;
    }
}
