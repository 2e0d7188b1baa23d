/*
 * Unit tests for GitMixedFilter, which decides per class which mutants survive, combining a
 * location predicate with a coverage lookup. A mocked CoverageDatabase supplies the tests covering
 * a class; if any covering test belongs to a class in the changed set, every mutant in that class
 * is kept. Otherwise only mutants passing the predicate survive. begin must be called with the
 * class under analysis before intercept.
 */
package com.sylador.pitest.codechange;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.pitest.mutationtest.engine.MutationDetailsMother.aMutationDetail;

import com.sylador.pitest.Util;
import com.sylador.pitest.git.MutantLocation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ClassloaderByteArraySource;
import org.pitest.coverage.CoverageDatabase;
import org.pitest.coverage.TestInfo;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.engine.MutationDetails;

class GitMixedFilterTest {

    CoverageDatabase cd = mock(CoverageDatabase.class);

    @Test
    void isAFilter() {
        GitMixedFilter underTest = new GitMixedFilter(cd, Collections.emptySet(), m -> true);
        assertThat(underTest.type()).isEqualTo(InterceptorType.FILTER);
    }

    @Test
    void appliesOnlySuppliedPredicateWhenNoCoverage() {
        Predicate<MutantLocation> p = l -> l.line() == 42;

        GitMixedFilter underTest = new GitMixedFilter(cd, Collections.emptySet(), p);

        MutationDetails onLine42 = aMutationDetail().withLineNumber(42).build();
        Collection<MutationDetails> mutations = Arrays.asList(aMutationDetail().withLineNumber(1).build(), onLine42);

        assertThat(underTest.intercept(mutations, Util.notUsed()))
            .containsExactly(onLine42);
    }
    
    @Test
    void mutatesClassesCoveredByChangedTests() {
        // The predicate rejects everything, so any mutant that survives must have been kept
        // through the coverage route.
        Predicate<MutantLocation> p = m -> false;

        ClassTree covered = classTree(Covered.class);

        ClassName testClass = ClassName.fromString("FooTest"); 

        // Records FooTest as the only test covering Covered; FooTest is also the one changed
        // class.
        when(cd.getTestsForClass(covered.name()))
            .thenReturn(Arrays.asList(aTestDefinedIn(testClass)));

        Set<ClassName> changedClasses = new HashSet<>();
        changedClasses.add(testClass);


        GitMixedFilter underTest = new GitMixedFilter(cd, changedClasses, p);
        
        MutationDetails mutation = aMutationDetail().build();

        underTest.begin(covered);

        assertThat(underTest.intercept(Arrays.asList(mutation), Util.notUsed()))
            .containsExactly(mutation);

        // Reuses the same mutant: the decision rests on the class passed to begin, not on the
        // mutant's own class. NotCovered has no stubbing, so the mock returns an empty test list
        // and the mutant is dropped.
        ClassTree notCovered = classTree(NotCovered.class);
        underTest.begin(notCovered);
        assertThat(underTest.intercept(Arrays.asList(mutation), Util.notUsed()))
            .isEmpty();
    }

    private ClassTree classTree(Class<?> clazz) {
        // Reads the compiled bytes of the class through the context class loader; get throws if
        // they cannot be found.
        return ClassTree.fromBytes(ClassloaderByteArraySource.fromContext().getBytes(ClassName.fromClass(clazz).asInternalName()).get());
    }

    private TestInfo aTestDefinedIn(ClassName clazz) {
        // Only the defining class matters to the filter; the remaining fields are placeholders.
        return new TestInfo(clazz.asJavaName(), "", 0, Optional.empty(), 0);
    }

}
