/*
 * Returns null typed as whatever T the call site infers.
 */
package com.sylador.pitest;

public class Util {

    public static <T> T notUsed() {
        return null;
    }

}
