package com.sylador.pitest.kotlin.filters;

import static org.pitest.mutationtest.engine.gregor.mutators.returns.EmptyObjectReturnValsMutator.EMPTY_RETURNS;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters empty-return mutants where the code already returns Kotlin's empty list, set or map.
 */
public class EmptyCollectionsInterceptor implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return m -> m.getMutator().equals(EMPTY_RETURNS.getGloballyUniqueId())
                && args.currentClass().method(m.getId().getLocation())
                .map(method -> isKotlinEmpty(method.realInstructionBefore(m.getInstructionIndex())))
                .orElse(false);
    }

    private static boolean isKotlinEmpty(AbstractInsnNode n) {
        return n instanceof MethodInsnNode
                && ((MethodInsnNode) n).owner.startsWith("kotlin/collections/")
                && ((MethodInsnNode) n).name.matches("empty(List|Set|Map)");
    }
}
