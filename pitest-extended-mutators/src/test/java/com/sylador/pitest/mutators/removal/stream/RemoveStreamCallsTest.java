/*
 * Tests the stream-call removal mutators and the infinite-stream filter. One test runs five
 * removal mutators over a single pipeline and checks the mutant count and the first mutant's
 * result. The other runs RemoveLimitMutator over two methods and expects one limit mutant to be
 * filtered.
 */
package com.sylador.pitest.mutators.removal.stream;

import static org.pitest.verifier.interceptors.FactoryVerifier.confirmFactory;

import com.sylador.pitest.mutators.Mutators;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.pitest.verifier.interceptors.VerifierStart;
import org.pitest.verifier.mutants.MutatorVerifierStart;

class RemoveStreamCallsTest {

    @Test
    void removesEachStreamCallLeavingTheStreamItWasCalledOn() {
        MutatorVerifierStart v = Mutators.forMutator(RemoveDistinctMutator.REMOVE_DISTINCT,
                RemoveFilterMutator.REMOVE_FILTER, RemoveSkipMutator.REMOVE_SKIP,
                RemoveSortedMutator.REMOVE_SORTED, RemoveLimitMutator.REMOVE_LIMIT);
        // Five mutants, one for each removed call in Numbers: distinct, filter, skip, sorted and
        // limit.
        v.forCallableClass(Numbers.class).createsNMutants(5);
        // Without distinct, 2,2,1,0 filters to 2,2,1; skip(0) keeps all of them, sorted gives
        // 1,2,2 and limit(3) keeps all three.
        v.forCallableClass(Numbers.class).firstMutantShouldReturn(List.of(1, 2, 2));
    }

    @Test
    void filtersLimitRemovalsAfterInfiniteStreamsOnly() {
        confirmFactory(new InfiniteStreamFilterFactory()).isOnChain();
        // Of the two limit calls in Limits, exactly one mutant is expected to be filtered.
        VerifierStart.forInterceptorFactory(new InfiniteStreamFilterFactory())
                .usingMutator(RemoveLimitMutator.REMOVE_LIMIT)
                .forClass(Limits.class)
                .forAnyCode()
                .mutantsAreGenerated()
                .nMutantsAreFiltered(1)
                .verify();
    }

    static class Numbers implements Callable<List<Integer>> {
        @Override
        public List<Integer> call() {
            return Stream.of(2, 2, 1, 0).distinct().filter(i -> i > 0).skip(0).sorted().limit(3)
                    .collect(Collectors.toList());
        }
    }

    static class Limits {
        List<Integer> infinite() {
            // iterate yields an endless stream, so without limit the collect would never finish.
            return Stream.iterate(1, i -> i + 1).limit(3).collect(Collectors.toList());
        }

        List<Integer> finite() {
            // Without limit this returns [1, 2], which is still finite.
            return Stream.of(1, 2).limit(1).collect(Collectors.toList());
        }
    }
}
