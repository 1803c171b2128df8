/*
 * A one-method function that turns a value of type A into one of type B.
 */
package com.zalnenor.android.min;

public interface Converter<A, B> {
    B apply(A value);
}
