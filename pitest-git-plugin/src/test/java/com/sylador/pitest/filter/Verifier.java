/*
 * Test helper that runs a mutation interceptor over the mutants GregorMutater makes in a sample
 * class. filter loads the class bytes from the context class loader, finds the mutations and
 * drives the interceptor through begin, intercept and end; the two assert methods check what
 * survives.
 */
package com.sylador.pitest.filter;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ClassloaderByteArraySource;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.gregor.GregorMutater;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs an interceptor over the mutants the given mutators make in a compiled sample class.
 */
class Verifier {

    private final ClassloaderByteArraySource source = ClassloaderByteArraySource.fromContext();
    private final MutationInterceptor underTest;
    private final GregorMutater mutater;

    Verifier(MutationInterceptor underTest, Collection<MethodMutatorFactory> mutators) {
        this.underTest = underTest;
        // The m -> true filter lets every method be mutated.
        this.mutater = new GregorMutater(source, m -> true, mutators);
    }

    void assertLeavesNMutants(int n, Class<?> clazz) {
        assertThat(filter(clazz)).hasSize(n);
    }

    void assertLeavesMutantsMatching(Predicate<MutationDetails> match, Class<?> clazz) {
        // isNotEmpty stops allMatch from passing on an empty result.
        assertThat(filter(clazz)).isNotEmpty().allMatch(match);
    }

    private Collection<MutationDetails> filter(Class<?> clazz) {
        Sample sample = new Sample();
        sample.className = ClassName.fromClass(clazz);
        // get() throws if the class loader cannot supply the bytes.
        sample.clazz = ClassTree.fromBytes(source.getBytes(clazz.getName()).get());
        List<MutationDetails> mutants = mutater.findMutations(sample.className);
        // A sample that yields no mutants would make any filter assertion meaningless, so it fails
        // here.
        assertThat(mutants).isNotEmpty();

        // begin must come before intercept, which works on the class it was given.
        underTest.begin(sample.clazz);
        Collection<MutationDetails> actual = underTest.intercept(mutants, mutater);
        underTest.end();
        return actual;
    }
}
