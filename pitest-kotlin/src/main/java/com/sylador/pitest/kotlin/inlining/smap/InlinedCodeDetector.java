/*
 * Finds every place in a method's instruction list where the code between a line marker and a
 * given instruction is repeated, as happens when the same code is copied in at several points.
 * find gathers the markers for the line, takes the run from the nearest earlier marker up to the
 * instruction, then checks each marker as a possible start of that run.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LineNumberNode;

public class InlinedCodeDetector {

    public List<Integer> find(List<AbstractInsnNode> method, int line, int instruction) {
        List<Integer> matchingLines = new ArrayList<>();
        for (int i = 0; i != method.size(); i++) {
            AbstractInsnNode n = method.get(i);
            if (n instanceof LineNumberNode) {
                if (((LineNumberNode) n).line == line) {
                    matchingLines.add(i);
                }
            }
        }

        List<AbstractInsnNode> sequence = findInlineSequence(method, matchingLines, instruction);

        int offset = sequence.indexOf(method.get(instruction));

        List<Integer> equivalentInstructions = new ArrayList<>();
        // The original marker matches itself, so in that example the result is 6, plus 23 when the
        // run repeats at 20.
        for (int each : matchingLines) {
            if (matchesSequence(each, method, sequence)) {
                equivalentInstructions.add(each + offset);
            }
        }
        return equivalentInstructions;
    }

    private boolean matchesSequence(int start, List<AbstractInsnNode> instructions, List<AbstractInsnNode> sequence) {
        // Line numbers must match too, so every repeat must carry the same line markers. A marker
        // with fewer instructions after it than the run cannot start a repeat.
        if (start + sequence.size() > instructions.size()) {
            return false;
        }
        InstructionComparator comp = new InstructionComparator(true);
        for (int i = 0; i != sequence.size(); i++) {
            if (!comp.compareRoughly(sequence.get(i), instructions.get(start + i))) {
                return false;
            }
        }
        return true;
    }

    private List<AbstractInsnNode> findInlineSequence(List<AbstractInsnNode> method, List<Integer> matchingLines, int instruction) {
        int closest = 0;
        for (int each : matchingLines) {
            int distance = instruction - each;
            if (distance > 0 && distance < instruction - closest) {
                closest = each;
            }
        }
        return method.subList(closest, instruction + 1);
    }
}
