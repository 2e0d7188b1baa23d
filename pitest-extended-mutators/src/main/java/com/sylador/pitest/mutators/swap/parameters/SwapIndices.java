/*
 * Holds two 1-based parameter positions. first and second return them as stored, for descriptions.
 * firstIndex and secondIndex subtract one for array lookups, so (2, 3) yields 1 and 2.
 */
package com.sylador.pitest.mutators.swap.parameters;

public class SwapIndices {
    private final int firstIndex;
    private final int secondIndex;

    public SwapIndices(int firstIndex, int secondIndex) {
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    public int first() {
        return firstIndex;
    }

    public int second() {
        return secondIndex;
    }

    public int firstIndex() {
        return firstIndex - 1;
    }

    public int secondIndex() {
        return secondIndex - 1;
    }

}
