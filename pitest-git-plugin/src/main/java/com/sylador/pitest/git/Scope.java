/*
 * LINE or CLASS, parsed case-insensitively; unknown names throw.
 */
package com.sylador.pitest.git;

public enum Scope {
    LINE,
    CLASS;

    public static Scope fromString(String s) {
        return Scope.valueOf(s.toUpperCase());
    }
}
