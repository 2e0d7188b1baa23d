/*
 * Drops each mutation whose class has no tests recorded in the coverage database, so only mutants
 * in classes that some test covers are kept. begin and end hold no state, so each intercept call
 * filters its own batch.
 */
package com.sylador.pitest.testchange;

import java.util.Collection;
import java.util.stream.Collectors;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.coverage.CoverageDatabase;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

public class GitTestChangeInterceptor implements MutationInterceptor {

  private final CoverageDatabase coverage;

  public GitTestChangeInterceptor(CoverageDatabase coverage) {
    this.coverage = coverage;
  }

  @Override
  public InterceptorType type() {
    return InterceptorType.FILTER;
  }

  @Override
  public void begin(ClassTree classTree) {

  }

  @Override
  public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations,
      Mutater mutater) {
    // A class with an empty test list loses all its mutants here, and the surviving mutations keep
    // their order.
    return mutations.stream()
        .filter(m -> !coverage.getTestsForClass(m.getClassName()).isEmpty())
        .collect(Collectors.toList());

  }

  @Override
  public void end() {

  }
}
