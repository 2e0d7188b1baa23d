package com.sylador.pitest.mutators;

import java.util.Arrays;

import org.pitest.classpath.ClassloaderByteArraySource;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.verifier.mutants.MutatorVerifierStart;

/**
 * MutatorVerifierStart without its scan check, which the published pitest test jar compiled
 * against the unrelocated ASM and so cannot run with the pitest jar.
 */
public class Mutators {

    public static MutatorVerifierStart forMutator(MethodMutatorFactory... mutators) {
        return new MutatorVerifierStart(ClassloaderByteArraySource.fromContext(), Arrays.asList(mutators),
                m -> true, m -> true, true) {
            @Override
            public void assertScanDoesNotAlterClass(Class<?> clazz) {
            }
        };
    }
}
