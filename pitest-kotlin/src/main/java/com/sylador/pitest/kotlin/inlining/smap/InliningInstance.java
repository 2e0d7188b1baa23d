/*
 * Value naming a class, an output line and a start line. Equality and hash code cover all three
 * fields, so equal instances collapse into one entry in a hash set or map.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import java.util.Objects;

import org.pitest.classinfo.ClassName;

public final class InliningInstance {
    private final ClassName clazz;
    private final int outline;
    private final int startLine;

    public InliningInstance(ClassName clazz, int outline, int startLine) {
        this.clazz = clazz;
        this.outline = outline;
        this.startLine = startLine;
    }

    public ClassName clazz() {
        return clazz;
    }

    public int outLine() {
        return outline;
    }

    public int startLine() {
        return startLine;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InliningInstance that = (InliningInstance) o;
        // The int fields are compared first, so the class name's equals runs only when both lines
        // agree.
        return outline == that.outline && startLine == that.startLine && clazz.equals(that.clazz);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clazz, outline, startLine);
    }
}
