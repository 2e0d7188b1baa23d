/*
 * Chains a list of mutation-stream transformations into one function, feeding each child's output
 * into the next child in list order.
 */
package com.sylador.pitest.kotlin;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.pitest.mutationtest.engine.MutationDetails;

public class CompoundModification implements Function<Stream<MutationDetails>, Stream<MutationDetails>> {

  List<Function<Stream<MutationDetails>, Stream<MutationDetails>>> children;

  public CompoundModification(List<Function<Stream<MutationDetails>, Stream<MutationDetails>>> children) {
    this.children = children;
  }

  @Override
  public Stream<MutationDetails> apply(Stream<MutationDetails> in) {
    Stream<MutationDetails> out = in;
    // Order matters, because a later child sees only what earlier children kept or produced; an
    // empty list returns the input stream unchanged.
    for (Function<Stream<MutationDetails>, Stream<MutationDetails>> each : children) {
      out = each.apply(out);
    }
    return out;
  }
}
