/*
 * One-constant enum. Its foo filters a list through two lambdas and returns true only for a
 * non-empty list, because every string starts and ends with the empty string.
 */
package com.example.descriptions;

import java.util.List;

public enum EnumWithLambdas {
    FOO;

    boolean foo(List<String> x) {
        return x.stream()
                .filter(f -> f.startsWith(""))
                .filter(g -> g.endsWith(""))
                .findAny()
                .isPresent();
    }
}
