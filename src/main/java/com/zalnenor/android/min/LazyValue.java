package com.zalnenor.android.min;

import java.util.function.Supplier;

/**
 * Computes its supplier's value on the first get() and returns that value from then on.
 */
public final class LazyValue<T> {

    private final Supplier<T> supplier;
    private T value;
    private boolean computed;

    public LazyValue(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public synchronized T get() {
        if (!computed) {
            value = supplier.get();
            computed = true;
        }
        return value;
    }
}
