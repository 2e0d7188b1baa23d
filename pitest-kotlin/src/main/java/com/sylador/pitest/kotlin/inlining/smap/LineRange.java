/*
 * A run of repeat consecutive source lines from startLine that map one to one onto output lines
 * from outLine. sourceLinesInclude tests the source side, includes and outLines the output side,
 * and adjust maps an output line back to its source line.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class LineRange {

    final int startLine;
    final int outLine;
    final int repeat;

    LineRange(int startLine, int outLine, int repeat) {
        this.startLine = startLine;
        this.outLine = outLine;
        this.repeat = repeat;
    }

    public int maxLine() {
        return startLine + repeat - 1;
    }

    public boolean sourceLinesInclude(int line) {
        return line >= startLine && line < startLine + repeat;
    }

    public Set<Integer> outLines() {
        return IntStream.range(outLine, outLine + repeat)
                .boxed()
                .collect(Collectors.toSet());
    }

    boolean includes(int line) {
        return line >= outLine && line < outLine + repeat;
    }

    boolean remaps() {
        return startLine != outLine;
    }

    /**
     * For startLine 12, outLine 40 and repeat 3, output 41 maps to 13; callers filter with
     * includes first, since this does no range check.
     */
    int adjust(int line) {
        return line - outLine + startLine;
    }


    @Override
    public String toString() {
        return new StringJoiner(", ", LineRange.class.getSimpleName() + "[", "]")
                .add("startLine=" + startLine)
                .add("outLine=" + outLine)
                .add("repeat=" + repeat)
                .toString();
    }
}
