/*
 * Tests the parameter swap mutator and its interceptor. Minus shows a swap that changes the
 * result. Swaps holds five two-argument calls, of which three are expected to be filtered.
 */
package com.sylador.pitest.mutators.swap.parameters;

import static org.pitest.verifier.interceptors.FactoryVerifier.confirmFactory;

import com.sylador.pitest.mutators.Mutators;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.pitest.classpath.ClassloaderByteArraySource;
import org.pitest.verifier.interceptors.VerifierStart;

class ParamSwapTest {

    @Test
    void swapsTheLastTwoArguments() {
        Mutators.forMutator(ParamSwapMutator.SWAP_PARAMS)
                .forCallableClass(Minus.class)
                .firstMutantShouldReturn(-2);
    }

    @Test
    void filtersCommutativeSameArgumentAndMismatchedGenericSwaps() {
        confirmFactory(new JunkParamSwapFactory()).isOnChain();
        VerifierStart.forInterceptor(new JunkParamSwapInterceptor(ClassloaderByteArraySource.fromContext()))
                .usingMutator(ParamSwapMutator.SWAP_PARAMS)
                .forClass(Swaps.class)
                .forAnyCode()
                .mutantsAreGenerated()
                .nMutantsAreFiltered(3)
                .verify();
    }

    static class Minus implements Callable<Integer> {
        @Override
        public Integer call() {
            // minus(5, 3) is 2; with the last two arguments swapped it becomes minus(3, 5), which
            // is -2.
            return minus(5, 3);
        }

        static int minus(int a, int b) {
            return a - b;
        }
    }

    static class Swaps {
        int calls(int a, List<String> s, List<Integer> i) {
            // Math.max gives the same result with its arguments swapped, and minus(a, a) passes
            // the same value twice. sizes takes List<String> and List<Integer>, so swapping them
            // breaks the generic types. minus(a, 2) and minus(one(), two()) have none of these
            // properties.
            return Math.max(a, 1) + Minus.minus(a, a) + Minus.minus(a, 2) + sizes(s, i) + Minus.minus(one(), two());
        }

        static int one() {
            return 1;
        }

        static int two() {
            return 2;
        }

        static int sizes(List<String> s, List<Integer> i) {
            return s.size() - i.size();
        }
    }
}
