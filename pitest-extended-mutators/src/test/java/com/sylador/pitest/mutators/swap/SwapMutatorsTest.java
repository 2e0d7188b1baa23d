/*
 * Checks the swap mutators for Predicate and/or and for allMatch by running small Callables and
 * comparing the value returned by the first mutant.
 */
package com.sylador.pitest.mutators.swap;

import com.sylador.pitest.mutators.Mutators;
import com.sylador.pitest.mutators.swap.predicate.SwapAndMutator;
import com.sylador.pitest.mutators.swap.predicate.SwapOrMutator;
import com.sylador.pitest.mutators.swap.stream.SwapAllMatchMutator;

import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.pitest.verifier.mutants.MutatorVerifierStart;

class SwapMutatorsTest {

    @Test
    void swapsPredicateAndWithOrAndBack() {
        MutatorVerifierStart v = Mutators.forMutator(SwapAndMutator.SWAP_PREDICATE_AND,
                SwapOrMutator.SWAP_PREDICATE_OR);
        // Two mutants: one for the and call and one for the or call.
        v.forCallableClass(AndOr.class).createsNMutants(2);
        v.forCallableClass(AndOr.class).firstMutantShouldReturn(true);
    }

    @Test
    void swapsAllMatchForAnyMatch() {
        Mutators.forMutator(SwapAllMatchMutator.SWAP_ALL_MATCH)
                .forCallableClass(All.class)
                .firstMutantShouldReturn(true);
    }

    static class AndOr implements Callable<Boolean> {
        @Override
        public Boolean call() {
            Predicate<String> yes = s -> true;
            Predicate<String> no = s -> false;
            // Unmutated, (yes and no) or no is false; with and swapped for or it becomes (yes or
            // no) or no, which is true.
            return yes.and(no).or(no).test("");
        }
    }

    static class All implements Callable<Boolean> {
        @Override
        public Boolean call() {
            // allMatch(i > 1) over 1 and 2 is false because 1 fails; anyMatch gives true, the
            // value the test expects.
            return IntStream.of(1, 2).allMatch(i -> i > 1);
        }
    }
}
