/*
 * Checks that OrderByAssumedValue, used as a Comparator over MutationDetails, puts preferred
 * mutators first. A standard math mutator must come before an experimental switch remover, and
 * empty-object returns must come before NullMutateEverything. The mutants built here differ only
 * in the mutator name on their id, so the ordering can depend on nothing else.
 */
package com.sylador.pitest.filter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.LocationMother;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationDetailsMother;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.mutators.MathMutator;
import org.pitest.mutationtest.engine.gregor.mutators.NullMutateEverything;
import org.pitest.mutationtest.engine.gregor.mutators.experimental.RemoveSwitchMutator;
import org.pitest.mutationtest.engine.gregor.mutators.returns.EmptyObjectReturnValsMutator;

import static org.assertj.core.api.AssertionsForClassTypes.assertThat;

class OrderByAssumedValueTest {

    OrderByAssumedValue underTest = new OrderByAssumedValue();

    @Test
    void doesNotPrioritiseExperimentalMutatorsOverStandardOnes() {
        final MutationDetails standardMutant = mutantForMutator(MathMutator.class);
        final MutationDetails experimentalMutant = mutantForMutator(RemoveSwitchMutator.class);

        assertComesFirst(standardMutant, experimentalMutant);
    }

    @Test
    void prioritisesEmptyReturnsOverOldReturnsMutator() {
        final MutationDetails emptyReturns = mutantForMutator(EmptyObjectReturnValsMutator.class);
        final MutationDetails oldReturns = mutantForMutator(NullMutateEverything.class);

        assertComesFirst(emptyReturns, oldReturns);
    }



    /**
     * The expected winner is added second, so a sort that keeps the input order fails the check:
     * [other, first] must become [first, other]. List.sort is stable, so if the comparator ranked
     * the two equally, other would stay first and the assertion would fail.
     */
    private void assertComesFirst(MutationDetails first, MutationDetails other) {
        final List<MutationDetails> mutants = new ArrayList<>();
        mutants.add(other);
        mutants.add(first);

        mutants.sort(underTest);

        assertThat(mutants.get(0)).isEqualTo(first);
    }

    /**
     * Mutation ids record their mutator as a string, so the mutator class is turned into its fully
     * qualified name.
     */
    private MutationDetails mutantForMutator(Class<? extends MethodMutatorFactory> clazz) {
        return mutantForMutator(clazz.getName());
    }

    /**
     * Builds pitest's default test mutation detail and overrides only the mutator on its id, so
     * every other field is the same for both mutants being compared.
     */
    private MutationDetails mutantForMutator(String mutator) {
        return MutationDetailsMother.aMutationDetail()
                .withId(LocationMother.aMutationId().withMutator(mutator))
                .build();
    }



}
