/*
 * Builds, for each class, a stream transformation that may drop, add or rewrite mutants.
 */
package com.sylador.pitest.kotlin;

import java.util.function.Function;
import java.util.stream.Stream;

import org.pitest.mutationtest.engine.MutationDetails;

public interface KotlinModification {

  Function<Stream<MutationDetails>, Stream<MutationDetails>> makeModification(KotlinFilterArguments args);
}
