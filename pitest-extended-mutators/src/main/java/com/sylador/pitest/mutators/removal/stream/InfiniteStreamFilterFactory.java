/*
 * Registers the infinite-stream limit filter as the feature LIMITJUNK, on by default, and builds a
 * new filter each time one is requested, ignoring the parameters.
 */
package com.sylador.pitest.mutators.removal.stream;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class InfiniteStreamFilterFactory implements MutationInterceptorFactory{

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters interceptorParameters) {
       return new InfiniteStreamFilter();
    }

    @Override
    public Feature provides() {
       return Feature.named("LIMITJUNK")
            .withOnByDefault(true)
            .withDescription(description());
    }

    @Override
    public String description() {
       return "Filter junk limit removals";
    }

}
