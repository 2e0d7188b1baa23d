/*
 * Runs LineFilter through a Verifier against small nested sample classes. The tests assert how
 * many mutants remain after filtering and which mutator's mutant is kept when several fall on one
 * line. Each sample has a single mutateMe method, and the tests depend on how its code is laid out
 * over source lines.
 */
package com.sylador.pitest.filter;

import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.gregor.config.Mutator;

import static org.assertj.core.api.AssertionsForClassTypes.assertThat;

class LineFilterTest {

    LineFilter underTest = new LineFilter();
    /**
     * The Verifier pairs the filter with pitest's default mutator set, so the expected counts
     * below depend on which mutators that set contains.
     */
    Verifier verifier = new Verifier(underTest, Mutator.newDefaults());

    @Test
    void hasTypeOfFilter() {
       assertThat(underTest.type()).isEqualTo(InterceptorType.FILTER);
    }

    @Test
    void leavesOnlyOneMutantPerLineForMutantsInParentClass() {
        // Several mutants share one line here, and the filter must reduce them to one.
        verifier.assertLeavesNMutants(1, MultipleMutantsInIfStatement.class);
    }

    @Test
    void leavesOnlyOneMutantPerLineForMutantsInLambdas() {
        verifier.assertLeavesNMutants(1, MultipleMutantsInLambdas.class);
    }

    @Test
    void leavesAMutantPerLineWhenMutantsOnMultipleLines() {
        // Each of the three lambdas sits on its own line, so keeping one mutant per line leaves
        // exactly 3.
        verifier.assertLeavesNMutants(3, ThreeMutableLines.class);
    }

    @Test
    void picksBetterQualityMutants() {
        // Of the mutants that different mutators create on the single line, the one kept must come
        // from PrimitiveReturnsMutator.
        verifier.assertLeavesMutantsMatching(
                mutantForMutator("org.pitest.mutationtest.engine.gregor.mutators.returns.PrimitiveReturnsMutator"),
                MutableByMulitipleMutators.class
        );
    }

    private Predicate<MutationDetails> mutantForMutator(String name) {
        return m -> m.getMutator().equals(name);
    }


    static class MultipleMutantsInIfStatement {
        boolean mutateMe(int i) {
            // Both comparisons and the return sit on one source line, so every mutant here shares
            // one line number.
            return i == 1 || i == 2;
        }
    }

    static class MultipleMutantsInLambdas {
        Stream<Integer> mutateMe(Stream<Integer> ints) {
            // Both lambdas are on the same line as the method body, so mutants inside lambda
            // bodies still count against that one line.
            return ints.filter(i -> i == 1).filter(i -> i == 2);
        }
    }

    static class ThreeMutableLines {
        Stream<Integer> mutateMe(Stream<Integer> ints) {
            return ints.filter(i -> i == 1)
            .filter(i -> i == 2)
            .filter(i -> i == 3);
        }
    }

    static class MutableByMulitipleMutators {
        int mutateMe(int i) {
            // The addition and the int return can both be mutated, by different mutators, on this
            // one line.
            return i + 1;
        }
    }
}
