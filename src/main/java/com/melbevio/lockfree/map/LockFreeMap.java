/*
 * Declares a map contract whose factories all build a LockFreeLinkedArrayMap; get returns one
 * value for a key, while getAll streams every value stored under it.
 */
package com.melbevio.lockfree.map;

import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Stream;

public interface LockFreeMap<K,V> {

    static <K,V> LockFreeMap<K,V> newMap() {
        // Both the map size and the collision list size default to 1000.
        return newMap(1000, 1000);
    }

    static <K,V> LockFreeMap<K,V> newMap(int mapSize) {
        return new LockFreeLinkedArrayMap<>(mapSize, 1000);
    }

    static <K,V> LockFreeMap<K,V> newMap(int mapSize, int collisionListSize) {
        return new LockFreeLinkedArrayMap<>(mapSize, collisionListSize);
    }

    void put(K k, V v);

    Optional<V> get(K key);

    Stream<V> getAll(K key);

    boolean remove(K key);

    long size();

    Stream<Entry<K, V>> stream();

}
