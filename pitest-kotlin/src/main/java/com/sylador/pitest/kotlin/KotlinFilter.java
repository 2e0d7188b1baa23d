/*
 * Builds, for each class, a predicate that marks mutants for removal.
 */
package com.sylador.pitest.kotlin;

import java.util.function.Predicate;

import org.pitest.mutationtest.engine.MutationDetails;

public interface KotlinFilter {

  Predicate<MutationDetails> makeFilter(KotlinFilterArguments args);

}
