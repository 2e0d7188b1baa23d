/*
 * Supplies pitest with an opt-in interceptor that wraps a KotlinFilterInterceptor around one
 * AllKotlinNulls filter. Its other constructor arguments match those of AdditionalFiltersFactory,
 * so the two factories differ in filter, feature name and description.
 */
package com.sylador.pitest.kotlin;

import com.sylador.pitest.kotlin.filters.AllKotlinNulls;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class NoNullsFactory implements MutationInterceptorFactory {

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {
        return new KotlinFilterInterceptor(c -> true,
                new ClasspathTestIdentifier(params.data().getMutationClassPaths()), makeFilters(),
                Collections.emptyList(), params, false);
    }

    /**
     * Builds a new AllKotlinNulls for every createInterceptor call rather than sharing one across
     * interceptors.
     */
    private List<KotlinFilter> makeFilters() {
        return Arrays.asList(
                new AllKotlinNulls()
                );
    }

    @Override
    public Feature provides() {
        // Registered as KOTLIN_NO_NULLS and disabled by default.
        return Feature.named("KOTLIN_NO_NULLS")
                .withOnByDefault(false)
                .withDescription(description());
    }

    @Override
    public String description() {
        return "Filter mutations to all Kotlin null checks";
    }
}
