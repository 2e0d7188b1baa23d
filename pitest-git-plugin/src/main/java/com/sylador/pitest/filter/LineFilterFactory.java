/*
 * Registers LineFilter with pitest as the LIMITPERLINE feature, which stays off unless enabled;
 * each call ignores the parameters and creates a new filter.
 */
package com.sylador.pitest.filter;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class LineFilterFactory implements MutationInterceptorFactory {

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {
        return new LineFilter();
    }

    @Override
    public Feature provides() {
        return Feature.named("LIMITPERLINE")
                .withOnByDefault(false)
                .withDescription(description());
    }

    @Override
    public String description() {
        return "Limit mutations to 1 per line";
    }
}
