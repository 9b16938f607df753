package com.melbevio.lockfree.map;

import com.melbevio.lockfree.list.LockFreeList;

import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Holds every entry put under one slot. A second put for the same key appends rather than
 * replaces, so readers must pick the newest match.
 */
class Bucket<K, V> {

    private final LockFreeList<Entry<K, V>> collisionsList;

    private volatile Entry<K, V> cachedEntry;

    Bucket(LockFreeList<Entry<K, V>> collisionsList) {
        this.collisionsList = collisionsList;
    }

    /**
     * The cache is written before the append, so a concurrent get can see this entry before the
     * list contains it.
     */
    void put(Entry<K, V> entry) {
        this.cachedEntry = entry;
        this.collisionsList.append(entry);
    }

    Optional<V> get(K key) {
        // put and remove write cachedEntry, so null here means the bucket holds no entry. It is
        // read once, so the key and the value come from the same entry.
        var cached = cachedEntry;
        if (cached == null) {
            return Optional.empty();
        }
        if (Objects.equals(key, cached.getKey())) {
            return Optional.of(cached.getValue());
        }

        // Several entries may share the key; reducing with (a, b) -> b keeps the last match in
        // stream order.
        return collisionsList.findAll(entry -> Objects.equals(entry.getKey(), key))
                .map(Entry::getValue)
                .reduce((a, b) -> b); // get last
    }

    Stream<V> getAll(K key) {
        return collisionsList.findAll(entry -> Objects.equals(entry.getKey(), key)).map(Entry::getValue);
    }

    boolean remove(K key) {
        var result = collisionsList.removeAll(entry -> Objects.equals(entry.getKey(), key));
        // The cache moves to the newest entry left (null when none), so get no longer finds the
        // removed key there.
        cachedEntry = collisionsList.stream().reduce((a, b) -> b).orElse(null);
        // True only when the removal stream yields at least one entry.
        return result.findFirst().isPresent();
    }

    Stream<Entry<K, V>> stream() {
        return collisionsList.stream();
    }
}
