/*
 * Tests the varargs mutator and its interceptor. Count shows a call that loses one argument. Calls
 * holds three calls that pass arrays, of which two are expected to be filtered.
 */
package com.sylador.pitest.mutators.removal.varargs;

import static org.pitest.verifier.interceptors.FactoryVerifier.confirmFactory;

import com.sylador.pitest.mutators.Mutators;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.pitest.classpath.ClassloaderByteArraySource;
import org.pitest.verifier.interceptors.VerifierStart;

class VarargsTest {

    @Test
    void dropsTheLastVarargsArgument() {
        // count(1, 2, 3) normally returns 3; with one element dropped the array has length 2.
        Mutators.forMutator(VarargsMutator.VARARGS)
                .forCallableClass(Count.class)
                .firstMutantShouldReturn(2);
    }

    @Test
    void filtersEmptyArraysAndCallsOfMethodsThatAreNotVarargs() {
        confirmFactory(new VarArgsInterceptorFactory()).isOnChain();
        VerifierStart.forInterceptor(new VarArgsInterceptor(ClassloaderByteArraySource.fromContext()))
                .usingMutator(VarargsMutator.VARARGS)
                .forClass(Calls.class)
                .forAnyCode()
                .mutantsAreGenerated()
                .nMutantsAreFiltered(2)
                .verify();
    }

    static class Count implements Callable<Integer> {
        @Override
        public Integer call() {
            return count(1, 2, 3);
        }

        static int count(int... xs) {
            return xs.length;
        }
    }

    static class Calls {
        int calls() {
            // count() passes an empty array, count(1) passes one element, and takes receives an
            // int[] but is not declared with varargs.
            return Count.count() + Count.count(1) + takes(new int[] {1});
        }

        static int takes(int[] xs) {
            return xs.length;
        }
    }
}
