/*
 * Value pairing a class with a line number. Equality and hash cover both fields, so sets of
 * locations drop repeats, and toString prints the Java class name and the line, such as
 * com.example.Foo:12.
 */
package com.sylador.pitest.git;

import java.util.Objects;

import org.pitest.classinfo.ClassName;

/**
 * A class and a line within it, the unit in which changes and mutants are matched.
 */
public final class MutantLocation {

    private final ClassName className;
    private final int line;

    /**
     * Instances are made only through of.
     */
    private MutantLocation(ClassName className, int line) {
        this.className = className;
        this.line = line;
    }

    public static MutantLocation of(ClassName className, int line) {
        return new MutantLocation(className, line);
    }

    public ClassName className() {
        return className;
    }

    public int line() {
        return line;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MutantLocation that = (MutantLocation) o;
        // The same class on different lines gives different locations.
        return line == that.line && Objects.equals(className, that.className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, line);
    }

    @Override
    public String toString() {
        return className.asJavaName() + ":" + line;
    }
}
