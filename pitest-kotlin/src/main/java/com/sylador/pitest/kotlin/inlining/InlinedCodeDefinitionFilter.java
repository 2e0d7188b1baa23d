package com.sylador.pitest.kotlin.inlining;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;

import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters mutants in the bodies of inline functions: only their copies in the callers run.
 */
public class InlinedCodeDefinitionFilter implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return m -> args.inlinedMethods().contains(m.getId().getLocation());
    }
}
