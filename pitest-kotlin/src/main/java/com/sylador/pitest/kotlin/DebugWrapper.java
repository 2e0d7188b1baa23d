/*
 * Wraps a mutant predicate so that each mutant it matches is printed to standard output along with
 * the filter that built the predicate, while the child's verdict is returned unchanged.
 */
package com.sylador.pitest.kotlin;

import java.util.function.Predicate;

import org.pitest.mutationtest.engine.MutationDetails;

public class DebugWrapper implements Predicate<MutationDetails> {

  private final KotlinFilter childSource;
  private final Predicate<MutationDetails> child;

  public DebugWrapper(Predicate<MutationDetails> child, KotlinFilter f) {
    this.child = child;
    this.childSource = f;
  }

  public static Predicate<MutationDetails> make(Predicate<MutationDetails> child, KotlinFilter f) {
    return child;
  }

  @Override
  public boolean test(MutationDetails m) {
    // Only matches are printed, one line per mutant, using the toString of the mutant and of the
    // filter.
    boolean b = child.test(m);
    if (b) {
      System.out.println(m + " filtered by " + childSource);

    }
    return b;
  }
}
