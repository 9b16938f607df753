/*
 * Sends every operation on a key to one bucket, chosen by its hash, and leaves the key's entries
 * to that Bucket; stream and size call get on every SingleRef, so they build each bucket not yet
 * made.
 */
package com.melbevio.lockfree.map;

import com.melbevio.lockfree.list.LockFreeList;
import com.melbevio.lockfree.singleton.SingleRef;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * mapSize buckets, each over its own LockFreeList of collisionListSize slots a fragment. A
 * bucket is made on its first use.
 */
public class LockFreeLinkedArrayMap<K, V> implements LockFreeMap<K, V> {

    /**
     * Fixed length mapSize; with mapSize 0 the floorMod in bucket throws ArithmeticException.
     */
    private final List<SingleRef<Bucket<K, V>>> buckets;

    public LockFreeLinkedArrayMap(int mapSize, int collisionListSize) {
        this.buckets = Stream.generate(() -> new SingleRef<>(() -> new Bucket<K, V>(LockFreeList.newList(collisionListSize))))
                .limit(mapSize)
                .toList();
    }

    private Bucket<K, V> bucket(K key) {
        // floorMod keeps a negative hash in range; a null key hashes to 0.
        return buckets.get(Math.floorMod(Objects.hashCode(key), buckets.size())).get();
    }

    @Override
    public void put(K k, V v) {
        // Adds an entry each time; the test's getAll shows that an earlier value for the same key
        // is kept.
        bucket(k).put(new SimpleImmutableEntry<>(k, v));
    }

    @Override
    public Optional<V> get(K key) {
        return bucket(key).get(key);
    }

    @Override
    public Stream<V> getAll(K key) {
        return bucket(key).getAll(key);
    }

    @Override
    public boolean remove(K key) {
        return bucket(key).remove(key);
    }

    @Override
    public long size() {
        return stream().count();
    }

    @Override
    public Stream<Entry<K, V>> stream() {
        return buckets.stream().flatMap(bucket -> bucket.get().stream());
    }
}
