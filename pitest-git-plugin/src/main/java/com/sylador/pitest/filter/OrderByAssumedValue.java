/*
 * Ranks each mutant by where its mutator stands in a fixed list of pitest mutator class names,
 * with every unlisted mutator sharing the last rank. LineFilter uses this comparator to choose one
 * mutant per line.
 */
package com.sylador.pitest.filter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.gregor.mutators.ConditionalsBoundaryMutator;
import org.pitest.mutationtest.engine.gregor.mutators.IncrementsMutator;
import org.pitest.mutationtest.engine.gregor.mutators.InvertNegsMutator;
import org.pitest.mutationtest.engine.gregor.mutators.MathMutator;
import org.pitest.mutationtest.engine.gregor.mutators.NegateConditionalsMutator;
import org.pitest.mutationtest.engine.gregor.mutators.VoidMethodCallMutator;
import org.pitest.mutationtest.engine.gregor.mutators.returns.BooleanFalseReturnValsMutator;
import org.pitest.mutationtest.engine.gregor.mutators.returns.BooleanTrueReturnValsMutator;
import org.pitest.mutationtest.engine.gregor.mutators.returns.EmptyObjectReturnValsMutator;
import org.pitest.mutationtest.engine.gregor.mutators.returns.NullReturnValsMutator;
import org.pitest.mutationtest.engine.gregor.mutators.returns.PrimitiveReturnsMutator;

/**
 * Orders mutants so the one assumed most useful comes first: the default mutators in the order
 * below, then every other mutator.
 */
public class OrderByAssumedValue implements Comparator<MutationDetails> {

    /**
     * Matched against MutationDetails.getMutator, so a mutant ranks here only if that string
     * equals one of these class names; index 0 is the best rank.
     */
    private static final List<String> RANKED = Arrays.asList(
            EmptyObjectReturnValsMutator.class.getName(),
            PrimitiveReturnsMutator.class.getName(),
            BooleanTrueReturnValsMutator.class.getName(),
            BooleanFalseReturnValsMutator.class.getName(),
            NullReturnValsMutator.class.getName(),
            VoidMethodCallMutator.class.getName(),
            NegateConditionalsMutator.class.getName(),
            ConditionalsBoundaryMutator.class.getName(),
            MathMutator.class.getName(),
            IncrementsMutator.class.getName(),
            InvertNegsMutator.class.getName());

    @Override
    public int compare(MutationDetails a, MutationDetails b) {
        // Compares by rank only, so mutants from different unlisted mutators compare as 0.
        return Integer.compare(rank(a), rank(b));
    }

    private int rank(MutationDetails mutant) {
        int rank = RANKED.indexOf(mutant.getMutator());
        // Unlisted mutators get RANKED.size(), 11, one past the last index, so they sort after
        // every listed mutator. Example: VoidMethodCallMutator ranks 5 and sorts before
        // MathMutator at 8.
        return rank == -1 ? RANKED.size() : rank;
    }
}
