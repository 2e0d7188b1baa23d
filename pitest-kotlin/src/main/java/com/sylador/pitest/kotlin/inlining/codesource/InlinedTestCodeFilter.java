package com.sylador.pitest.kotlin.inlining.codesource;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.inlining.smap.Relocation;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters mutants on lines the SMAP maps to code outside the production classes: test code or
 * libraries inlined into the class.
 */
public class InlinedTestCodeFilter implements KotlinFilter {

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        List<Relocation> relocations = args.smap()
                .map(s -> s.asRelocations(args.currentClass().name()))
                .orElse(Collections.emptyList());
        return m -> relocations.stream()
                .filter(r -> args.testId().isTest(r.to()))
                .anyMatch(r -> !r.asInLines(Set.of(m.getLineNumber())).isEmpty());
    }
}
