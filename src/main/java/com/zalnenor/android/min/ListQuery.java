/*
 * Each step of the query copies its result into a new ArrayList inside a new ListQuery, so earlier
 * queries stay unchanged. filter keeps the items that match the predicate, and map turns each item
 * into a new one.
 */
package com.zalnenor.android.min;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A small query over a list; each step runs at once and keeps the list order.
 */
public final class ListQuery<T> {

    private final List<T> items;

    private ListQuery(List<T> items) {
        this.items = items;
    }

    /**
     * The given list is kept by reference, not copied, so changes made to it before a step show up
     * in that step.
     */
    public static <T> ListQuery<T> from(List<T> items) {
        return new ListQuery<>(items);
    }

    public ListQuery<T> filter(Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return new ListQuery<>(result);
    }

    public <R> ListQuery<R> map(Function<T, R> function) {
        List<R> result = new ArrayList<>();
        for (T item : items) {
            result.add(function.apply(item));
        }
        return new ListQuery<>(result);
    }

    /**
     * Folds from the left, starting at identity. For example, items 1, 2, 3 with addition and
     * identity 0 give ((0+1)+2)+3 = 6. An empty list returns identity.
     */
    public T reduce(BinaryOperator<T> accumulator, T identity) {
        T result = identity;
        for (T item : items) {
            result = accumulator.apply(result, item);
        }
        return result;
    }
}
