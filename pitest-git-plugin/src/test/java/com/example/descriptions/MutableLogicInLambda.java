/*
 * Lazily maps each integer in a stream to itself plus one through a lambda.
 */
package com.example.descriptions;

import java.util.stream.Stream;

public class MutableLogicInLambda {

    public Stream<Integer> mathMutatable(Stream<Integer> ints) {
        return ints.map(i -> (i + 1));
    }

}
