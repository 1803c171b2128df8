package com.zalnenor.android.min;

import java.util.function.Supplier;

/**
 * A value from supplier that stays valid for lifetime ms after timestamp; its reader reloads it.
 */
public final class TimedCache<T> {

    public final Supplier<T> supplier;
    public final long lifetime;
    public T value;
    public long timestamp;

    public TimedCache(Supplier<T> supplier, long lifetime) {
        this.supplier = supplier;
        this.lifetime = lifetime;
    }
}
