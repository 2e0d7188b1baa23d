package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters the state machine of generated continuation classes. A suspend lambda's class keeps the
 * user code in invokeSuspend, so only its other methods are filtered.
 */
public class CoRoutineInterceptor implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        String superName = String.valueOf(args.currentClass().rawNode().superName);
        if (superName.endsWith("ContinuationImpl")) {
            return m -> true;
        }
        if (superName.endsWith("SuspendLambda")) {
            return m -> !m.getMethod().equals("invokeSuspend");
        }
        return m -> false;
    }
}
