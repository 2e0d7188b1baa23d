/*
 * Links a from class and a to class through one LineRange. Its source side decides which methods
 * contain the relocated lines, and asInLines turns generated line numbers back into source lines.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;

public class Relocation {
    final ClassName from;
    final ClassName to;
    final LineRange lines;

    Relocation(ClassName from, ClassName to, LineRange lines) {
        this.from = from;
        this.to = to;
        this.lines = lines;
    }

    public ClassName from() {
        return from;
    }

    public ClassName to() {
        return to;
    }

    public boolean sourceIncludesLine(int line) {
        return lines.sourceLinesInclude(line);
    }

    public boolean remapsLines() {
        return lines.remaps();
    }

    /**
     * Keeps only lines inside the output range and maps each back; with range 12,40,3 the set {39,
     * 41} gives [13]. Order follows the set's iteration order.
     */
    public List<Integer> asInLines(Set<Integer> outLines) {
        return outLines.stream()
                .filter(l -> lines.includes(l))
                .map(l -> lines.adjust(l))
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", Relocation.class.getSimpleName() + "[", "]")
                .add("from=" + from)
                .add("to=" + to)
                .add("lines=" + lines)
                .toString();
    }
}
