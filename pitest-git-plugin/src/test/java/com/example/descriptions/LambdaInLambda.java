/*
 * Private methods return Predicate<String> lambdas that hold further lambdas, nested two, three
 * and four deep. The class also has an empty method whose name contains lambda$.
 */
package com.example.descriptions;

import java.util.List;
import java.util.function.Predicate;

public class LambdaInLambda {

    /**
     * The predicate is true when any listed predicate accepts s, and false for an empty list.
     */
    private Predicate<String> hasLambdaInLambda(List<Predicate<String>> predicates) {
        return s -> predicates.stream().anyMatch(p -> p.test(s));
    }

    /**
     * Ignores s and prints every predicate once per list element, so two predicates give four
     * lines. It always returns true.
     */
    private Predicate<String> hasLambdaInLambdaInLambda(List<Predicate<String>> predicates) {
        return s -> {
            predicates.stream().forEach(
                    e -> predicates.stream().forEach(
                        p -> System.out.println(p)
                    )
            );
            return true;
        };
    }

    /**
     * Three nested forEach loops print n*n*n lines, eight for two predicates, then return true.
     */
    private Predicate<String> hasLambdaInLambdaInLambdaInLambda(List<Predicate<String>> predicates) {
        return s -> {
            predicates.stream().forEach(
                    e -> predicates.stream().forEach(
                            p -> predicates.stream().forEach(
                                    q -> System.out.println(q)
                            )
                    )
            );
            return true;
        };
    }

    private void _lambda$gg () {

    }
}
