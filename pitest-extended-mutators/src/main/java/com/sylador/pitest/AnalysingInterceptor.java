/*
 * Base for pitest filters that need the bytecode of the class they are filtering. begin stores the
 * class tree, subclasses filter that class's mutants through the stream-returning intercept, and
 * end clears the tree. The helpers let a subclass select the mutants of one mutator and find the
 * method in which a mutant sits.
 */
package com.sylador.pitest;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;

/**
 * Base of the filters that analyse the bytecode of the class whose mutants they see.
 */
public abstract class AnalysingInterceptor implements MutationInterceptor {

    /**
     * Set only between begin and end; null outside them.
     */
    protected ClassTree currentClass;

    @Override
    public InterceptorType type() {
        return InterceptorType.FILTER;
    }

    @Override
    public void begin(ClassTree clazz) {
        currentClass = clazz;
    }

    @Override
    public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations, Mutater m) {
        // Collects the subclass stream into the collection pitest expects; the Mutater is not
        // passed on.
        return intercept(mutations).collect(Collectors.toList());
    }

    protected abstract Stream<MutationDetails> intercept(Collection<MutationDetails> mutations);

    @Override
    public void end() {
        currentClass = null;
    }

    protected Predicate<MutationDetails> isFor(MethodMutatorFactory mutator) {
        return mutant -> mutator.isMutatorFor(mutant.getId());
    }

    protected MethodTree mutatedMethod(MutationDetails mutant) {
        // Needs begin to have been called for the class that holds the mutant; Optional.get throws
        // if no method matches the mutant's location.
        return currentClass.method(mutant.getId().getLocation()).get();
    }
}
