package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.pitest.bytecode.analysis.InstructionMatchers;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters removed calls to the Intrinsics null checks as Kotlin 1.3 and earlier named them
 * (checkParameterIsNotNull, checkExpressionValueIsNotNull and the like).
 */
public class Kotlin13Interceptor implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return MutationMatchers.mutatedInstructionMatches(InstructionMatchers.methodCallTo(
                InstrinsicsInterceptor.INTRINSICS, name -> name.endsWith("IsNotNull")), args);
    }
}
