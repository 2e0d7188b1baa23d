package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.pitest.bytecode.analysis.InstructionMatchers;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters removed calls to the null checks of kotlin.jvm.internal.Intrinsics.
 */
public class InstrinsicsInterceptor implements KotlinFilter {

    static final ClassName INTRINSICS = ClassName.fromString("kotlin/jvm/internal/Intrinsics");

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return MutationMatchers.mutatedInstructionMatches(
                InstructionMatchers.methodCallTo(INTRINSICS, name -> name.startsWith("checkNotNull")), args);
    }
}
