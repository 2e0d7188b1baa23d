/*
 * Checks that GitFilter is a pre-scan interceptor. It also checks that intercept keeps only those
 * mutations whose location, seen as a MutantLocation, satisfies the predicate given to the
 * constructor. The mutations come from pitest's test mothers, varying only the line number or the
 * class name, and each test expects the matching mutation alone.
 */
package com.sylador.pitest.git;

import com.sylador.pitest.Util;
import com.sylador.pitest.codechange.GitFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.LocationMother;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationDetailsMother;

import static org.assertj.core.api.Assertions.assertThat;

class GitFilterTest {

    @Test
    void isPrescanFilter() {
        // The predicate accepts everything, because only the interceptor type is checked.
        final GitFilter underTest = new GitFilter(m -> true);

        assertThat(underTest.type()).isEqualTo(InterceptorType.PRE_SCAN_FILTER);
    }

    @Test
    void appliesSuppliedPredicateBasedOnLineNumbers() {
        final Predicate<MutantLocation> p = l -> l.line()==42;
        final GitFilter underTest = new GitFilter(p);

        final MutationDetails onLine42 = MutationDetailsMother.aMutationDetail()
                .withLineNumber(42).build();

        final Collection<MutationDetails> mutations = Arrays.asList(
                MutationDetailsMother.aMutationDetail().withLineNumber(1).build(),
                onLine42
        );

        // containsExactly also requires that no other mutation passes through the filter.
        assertThat(underTest.intercept(mutations, Util.notUsed())).containsExactly(onLine42);
    }

    @Test
    void appliesSuppliedPredicateBasedOnClassName() {
        // asJavaName gives the dotted name; the mother's default mutation is expected to fail this
        // prefix test.
        final Predicate<MutantLocation> p = l -> l.className().asJavaName().startsWith("foo");
        final GitFilter underTest = new GitFilter(p);

        final MutationDetails fooBar = MutationDetailsMother.aMutationDetail().
                withId(
                        LocationMother.aMutationId()
                        .withLocation(LocationMother.aLocation().withClass(ClassName.fromString("fooBar")))
                ).build();

        final Collection<MutationDetails> mutations = Arrays.asList(
                MutationDetailsMother.aMutationDetail().build(),
                fooBar
        );

        assertThat(underTest.intercept(mutations, Util.notUsed())).containsExactly(fooBar);
    }


}
