/*
 * Declares a list contract whose factories build a LockFreeLinkedArrayList; elements are appended,
 * removed singly or by predicate, searched and streamed.
 */
package com.melbevio.lockfree.list;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface LockFreeList<T> {

    static <E> LockFreeList<E> newList() {
        // Uses a fragment size of 1000.
        return newList(1000);
    }

    static <E> LockFreeList<E> newList(int fragmentSize) {
        return new LockFreeLinkedArrayList<>(fragmentSize);
    }

    boolean append(T element);

    Optional<T> removeFirst();

    Optional<T> remove(T element);

    Stream<T> removeAll(Predicate<T> predicate);

    Stream<T> stream();

    Stream<T> findAll(Predicate<T> predicate);

    long size();

}
