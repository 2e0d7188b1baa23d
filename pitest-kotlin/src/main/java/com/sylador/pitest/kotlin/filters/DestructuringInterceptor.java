package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.objectweb.asm.tree.MethodInsnNode;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.Result;

/**
 * Filters mutants on the componentN() calls of destructuring declarations.
 */
public class DestructuringInterceptor implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return MutationMatchers.mutatedInstructionMatches((c, n) -> Result.result(n instanceof MethodInsnNode
                && ((MethodInsnNode) n).name.matches("component\\d+")
                && ((MethodInsnNode) n).desc.startsWith("()"), c), args);
    }
}
