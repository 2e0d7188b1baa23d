/*
 * Drops mutations whose location fails a supplied predicate. Each mutation is reduced to a
 * MutantLocation of class name and line number and tested. begin and end keep no state, so one
 * instance serves every class.
 */
package com.sylador.pitest.codechange;

import com.sylador.pitest.git.MutantLocation;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

public class GitFilter implements MutationInterceptor {


    private final Predicate<MutantLocation> predicate;



    public GitFilter(Predicate<MutantLocation> predicate) {
        this.predicate = predicate;
    }

    @Override
    public InterceptorType type() {
        return InterceptorType.PRE_SCAN_FILTER;
    }

    @Override
    public void begin(ClassTree clazz) {

    }

    @Override
    public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations, Mutater m) {
        // Keeps the incoming order, and an empty collection yields an empty list.
        return mutations.stream()
                .filter(this::include)
                .collect(Collectors.toList());
    }

    @Override
    public void end() {

    }

    private boolean include(MutationDetails mutationDetails) {
        // Only class and line are compared, so all mutators on a matched line are kept or dropped
        // together.
        MutantLocation location = MutantLocation.of(mutationDetails.getClassName(), mutationDetails.getLineNumber());
        return predicate.test(location);
    }


}
