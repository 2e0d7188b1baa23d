/*
 * A loose equality test between two values of one type.
 */
package com.sylador.pitest.kotlin.inlining.smap;

public interface RoughComparator<T> {
    boolean compareRoughly(T a, T b);
}
