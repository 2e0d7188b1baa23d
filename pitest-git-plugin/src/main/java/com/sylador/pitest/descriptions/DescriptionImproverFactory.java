/*
 * Registers the description improver with PIT as the feature "improveDescriptions", on by default,
 * and hands out a fresh interceptor for each request.
 */
package com.sylador.pitest.descriptions;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class DescriptionImproverFactory
        implements MutationInterceptorFactory
{
    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters interceptorParameters)
    {
        // A new instance per call keeps the per-class state set by begin from being shared between
        // interceptors.
        return new DescriptionImprover();
    }

    @Override
    public Feature provides()
    {
        return  Feature.named("improveDescriptions").withOnByDefault(true);
    }

    @Override
    public String description()
    {
        return "Improve mutant descriptions plugin";
    }
}
