/*
 * Drives GitTestChangeInterceptor through PIT's InterceptorVerifier. A mocked CoverageDatabase is
 * handed to the interceptor, and a mutator that mutates everything generates mutants for
 * SimpleLambda. The tests check that every mutant is filtered when the class has no covering
 * tests, and that none are filtered when it has at least one.
 */
package com.sylador.pitest.testchange;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.example.descriptions.SimpleLambda;

import java.util.Collections;
import java.util.Optional;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;
import org.pitest.classinfo.ClassName;
import org.pitest.coverage.CoverageDatabase;
import org.pitest.coverage.TestInfo;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.engine.gregor.mutators.NullMutateEverything;
import org.pitest.verifier.interceptors.InterceptorVerifier;
import org.pitest.verifier.interceptors.VerifierStart;

class GitTestChangeInterceptorTest {

    /**
     * Each test stubs getTestsForClass for any class name before verifying. JUnit creates a fresh
     * test instance per method, so a stub never carries over to the next test.
     */
    CoverageDatabase coverage = mock(CoverageDatabase.class);

    GitTestChangeInterceptor underTest = new GitTestChangeInterceptor(coverage);

    InterceptorVerifier v = VerifierStart
            .forInterceptor(underTest)
            .usingMutator(new NullMutateEverything());

    @Test
    void actsAsAFilter() {
        // The verifier chains below assume a FILTER interceptor, which removes generated mutants
        // rather than adding or rewriting them.
        Assertions.assertThat(underTest.type())
                .isEqualTo(InterceptorType.FILTER);
    }

    @Test
    void filtersMutantsWhenNoCoverage() {
        when(coverage.getTestsForClass(any(ClassName.class)))
                .thenReturn(Collections.emptyList());

        v.forClass(SimpleLambda.class)
                .forAnyCode()
                .mutantsAreGenerated()
                .allMutantsAreFiltered()
                .verify();
    }

    @Test
    void doesNotFilterMutantsWhenCovered() {
        when(coverage.getTestsForClass(any(ClassName.class)))
                .thenReturn(Collections.singletonList(aTest()));

        v.forClass(SimpleLambda.class)
                .forAnyCode()
                .mutantsAreGenerated()
                .noMutantsAreFiltered()
                .verify();
    }

    private TestInfo aTest() {
        // Only the presence of a TestInfo in the returned list matters to the filter here, so the
        // empty names and zero numbers carry no meaning.
        return new TestInfo("", "", 0, Optional.empty(), 0);
    }

}
