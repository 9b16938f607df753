/*
 * Builds a value lazily from a supplier on the first get and returns it afterwards; a spinning
 * compare-and-set flag lets one thread at a time run the supplier.
 */
package com.melbevio.lockfree.singleton;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class SingleRef<T> {

    private final AtomicBoolean lock = new AtomicBoolean(false);
    private final Supplier<T> supplier;

    private volatile T instance;

    public SingleRef(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public T get() {
        if(instance == null) {
            while (instance == null && !lock.compareAndSet(false, true));
            // Rechecked under the flag, because the previous holder may already have set it.
            if(instance == null) {
                try {
                    instance = supplier.get();
                } finally {
                    lock.set(false);
                }
            }
        }

        return instance;
    }
}
