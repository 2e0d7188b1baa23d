package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.Context;
import org.pitest.sequence.Match;

public class MutationMatchers {

    /**
     * True when the instruction a mutant changes matches. Mutants in methods not found in the
     * class never match.
     */
    public static Predicate<MutationDetails> mutatedInstructionMatches(Match<AbstractInsnNode> match,
                                                                       KotlinFilterArguments args) {
        return m -> args.currentClass().method(m.getId().getLocation())
                .map(method -> match.test(Context.start(false), method.instruction(m.getInstructionIndex())).result())
                .orElse(false);
    }
}
