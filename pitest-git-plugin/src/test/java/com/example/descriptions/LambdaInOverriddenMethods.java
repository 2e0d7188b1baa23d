/*
 * Two overloads of foo stream a list through filter lambdas, two in the first and one in the
 * second. Both return true exactly when the list is non-empty, since empty prefixes and suffixes
 * match every string.
 */
package com.example.descriptions;

import java.util.List;

public class LambdaInOverriddenMethods {

    boolean foo(List<String> x) {
        return x.stream()
                .filter(f -> f.startsWith(""))
                .filter(g -> g.endsWith(""))
                .findAny()
                .isPresent();
    }

    boolean foo(List<String> x, int y) {
        return x.stream()
                .filter(f -> f.startsWith(""))
                .findAny()
                .isPresent();
    }

}
