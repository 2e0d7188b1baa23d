/*
 * foo and bar apply the same two always-passing filters through differently named lambdas, and
 * hasThreeLambdas adds a third. Each returns whether any element remains.
 */
package com.example.descriptions;

import java.util.List;

public class MultipleLambdas {

    boolean foo(List<String> x) {
        return x.stream()
                .filter(f -> f.startsWith(""))
                .filter(g -> g.endsWith(""))
                .findAny()
                .isPresent();
    }

    boolean bar(List<String> x) {
        return x.stream()
                .filter(ff -> ff.startsWith(""))
                .filter(gg -> gg.endsWith(""))
                .findAny()
                .isPresent();
    }

    /**
     * The third filter needs a trailing 1, so ["a1", "b"] gives true and ["b"] gives false.
     */
    boolean hasThreeLambdas(List<String> x) {
        return x.stream()
                .filter(f -> f.startsWith(""))
                .filter(g -> g.endsWith(""))
                .filter(h -> h.endsWith("1"))
                .findAny()
                .isPresent();
    }

}
