package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters mutants in bridge methods and in the delegates the compiler makes: methods of a class
 * that implements an interface "by" another object, and calls into an interface's DefaultImpls.
 */
public class BridgeFilter implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return m -> args.currentClass().method(m.getId().getLocation())
                .map(BridgeFilter::isGenerated)
                .orElse(false);
    }

    private static boolean isGenerated(MethodTree method) {
        return method.isBridge() || method.instructions().stream().anyMatch(BridgeFilter::isDelegation);
    }

    private static boolean isDelegation(AbstractInsnNode n) {
        return (n.getOpcode() == Opcodes.GETFIELD && ((FieldInsnNode) n).name.startsWith("$$delegate_"))
                || (n instanceof MethodInsnNode && ((MethodInsnNode) n).owner.endsWith("$DefaultImpls"));
    }
}
