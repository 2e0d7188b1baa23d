/*
 * Answers which methods of one class carry a given source line, judged from the line-number
 * markers in each method's instructions. A method's markers are collected on its first query and
 * cached, so later lookups on the same method object reuse that list instead of rescanning its
 * instructions.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.objectweb.asm.tree.LineNumberNode;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.classinfo.ClassName;

public class ClassInspector {

    private final ClassTree tree;
    /**
     * Keyed by object identity, so the cache hits only for the very MethodTree instance that was
     * scanned.
     */
    private final Map<MethodTree, List<LineNumberNode>> methodLines = new IdentityHashMap<>();

    public ClassInspector(ClassTree tree) {
        this.tree = tree;
    }

    /**
     * Returns the first method, in tree order, with a marker for exactly this line; empty when no
     * method has one.
     */
    public Optional<MethodTree> methodForLine(int line) {
        return tree.methods().stream()
                .filter(m -> hasLine(m, line)).findFirst();
    }

    public List<MethodTree> methodForLine(Relocation relocation) {
        return tree.methods().stream()
                .filter(m -> hasLine(m, relocation))
                .collect(Collectors.toList());
    }

    public ClassName className() {
        return tree.name();
    }

    private boolean hasLine(MethodTree m, int line) {
        return lineNodes(m).stream().anyMatch(n -> n.line == line);
    }

    private boolean hasLine(MethodTree m, Relocation relocation) {
        return lineNodes(m).stream().anyMatch(n -> relocation.sourceIncludesLine(n.line));
    }

    private List<LineNumberNode> lineNodes(MethodTree m) {
        return methodLines.computeIfAbsent(m, this::findLineNumbers);
    }

    private List<LineNumberNode> findLineNumbers(MethodTree m) {
        return m.instructions().stream()
                .filter(n -> n instanceof LineNumberNode)
                .map(LineNumberNode.class::cast)
                .collect(Collectors.toList());
    }
}
