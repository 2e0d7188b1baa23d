package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.pitest.bytecode.analysis.InstructionMatchers;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters mutants of every null check: IFNULL and IFNONNULL jumps and the Intrinsics null checks.
 */
public class AllKotlinNulls implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return MutationMatchers.mutatedInstructionMatches(OpcodeMatchers.IFNULL
                .or(OpcodeMatchers.IFNONNULL)
                .or(InstructionMatchers.methodCallTo(InstrinsicsInterceptor.INTRINSICS, name -> name.contains("Null"))), args);
    }
}
