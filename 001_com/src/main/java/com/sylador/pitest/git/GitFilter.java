package com.sylador.pitest.git;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filter interceptor that keeps only the mutations whose class and line satisfy the supplied
 * predicate. It keeps no per-class state, so begin and end do nothing.
 */
public class GitFilter implements MutationInterceptor {
    private final Predicate<MutantLocation> predicate;

    public GitFilter(Predicate<MutantLocation> predicate) {
        this.predicate = predicate;
    }

    @Override
    public InterceptorType type() {
        return InterceptorType.FILTER;
    }

    @Override
    public void begin(ClassTree clazz) {
        // NO OP
    }

    @Override
    public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations, Mutater m) {
        return mutations.stream()
                        .filter(this::include)
                        .collect(Collectors.toList());
    }

    @Override
    public void end() {
        // NO OP
    }

    /**
     * The key is the class name plus the line number, so a predicate can accept or reject
     * individual lines within a class.
     */
    private boolean include(MutationDetails mutationDetails) {
        MutantLocation location = MutantLocation.of(mutationDetails.getClassName(), mutationDetails.getLineNumber());
        return predicate.test(location);
    }
}
