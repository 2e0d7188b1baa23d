/*
 * The two matching runs found by a common-run search, one from each input list.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import java.util.List;

public class MatchingPair<T> {
    private final List<T> a;
    private final List<T> b;

    MatchingPair(List<T> a, List<T> b) {
        this.a = a;
        this.b = b;
    }

    public List<T> left() {
        return a;
    }

    public List<T> right() {
        return b;
    }
}
