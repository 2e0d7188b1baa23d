/*
 * Builds the coverage-based interceptor from pitest's interceptor parameters and registers it
 * under the feature name git_test, which is off unless enabled.
 */
package com.sylador.pitest.testchange;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class GitTestChangeInterceptorFactory implements MutationInterceptorFactory {

  @Override
  public MutationInterceptor createInterceptor(InterceptorParameters interceptorParameters) {
    return new GitTestChangeInterceptor(interceptorParameters.coverage());
  }

  @Override
  public Feature provides() {
    // Marked internal and given the same text that description() returns.
    return Feature.named("git_test")
        .withOnByDefault(false)
        .asInternalFeature()
        .withDescription(description());
  }

  @Override
  public String description() {
    return "Mutate only classes covered by modified tests";
  }
}
