/*
 * aMethod calls three private static methods whose names imitate the lambda$ form. They end in
 * digits plus dollar, in digits alone, and in a non-numeric segment plus dollar. Each one prints
 * the same fixed line.
 */
package com.example.descriptions;

public class HasMethodsMasqueradingAsLambdas {

    public void aMethod() {
        this.lambda$aMethod$100$();
        this.lambda$aMethod$100();
        this.lambda$aMethod$NotNumeric$();
    }

    private static void lambda$aMethod$100$() {
        System.out.println("Mutate me");
    }

    private static void lambda$aMethod$100() {
        System.out.println("Mutate me");
    }

    private static void lambda$aMethod$NotNumeric$() {
        System.out.println("Mutate me");
    }

}
