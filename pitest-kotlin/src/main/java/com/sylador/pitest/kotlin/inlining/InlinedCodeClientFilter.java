/*
 * Removes mutants on the ICONST_0 that initialises an inlined function's or lambda's marker
 * variable. isMarker accepts an ICONST_0 only when the next real instruction is an ISTORE into a
 * local variable whose name starts with $i$.
 */
package com.sylador.pitest.kotlin.inlining;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters the scaffolding inlining leaves in the caller: the 0 stored into the $i$f$ / $i$a$
 * marker variables of each inlined function and lambda.
 */
public class InlinedCodeClientFilter implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return m -> args.currentClass().method(m.getId().getLocation())
                .map(method -> isMarker(method, m.getInstructionIndex()))
                .orElse(false);
    }

    private static boolean isMarker(MethodTree method, int index) {
        AbstractInsnNode n = method.instruction(index);
        AbstractInsnNode next = n.getNext();
        // Labels, line numbers and frames all have opcode -1; skipping them keeps debug nodes
        // between the constant and the store from hiding the pair.
        while (next != null && next.getOpcode() == -1) {
            next = next.getNext();
        }
        if (n.getOpcode() != Opcodes.ICONST_0 || next == null || next.getOpcode() != Opcodes.ISTORE) {
            return false;
        }
        int var = ((VarInsnNode) next).var;
        // With no local variable table, nothing counts as a marker. Any table entry for the slot
        // matches, whatever instruction range it covers.
        return method.rawNode().localVariables != null && method.rawNode().localVariables.stream()
                .anyMatch(v -> v.index == var && v.name.startsWith("$i$"));
    }
}
