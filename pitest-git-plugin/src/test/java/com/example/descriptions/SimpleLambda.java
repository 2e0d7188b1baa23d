/*
 * Returns a lambda that adds one to an Integer. It unboxes its argument, so null throws.
 */
package com.example.descriptions;

import java.util.function.Function;

public class SimpleLambda {

    public Function<Integer, Integer> addOne() {
        return i -> (i + 1);
    }

}
