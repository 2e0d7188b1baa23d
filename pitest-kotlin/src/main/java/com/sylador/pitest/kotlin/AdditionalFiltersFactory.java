/*
 * Supplies pitest with an opt-in interceptor that wraps a KotlinFilterInterceptor around one
 * NonNullableCollectionNullCheck filter. It also passes a test identifier built from the run's
 * mutation class paths and a predicate that returns true for any input.
 */
package com.sylador.pitest.kotlin;

import com.sylador.pitest.kotlin.filters.NonNullableCollectionNullCheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class AdditionalFiltersFactory implements MutationInterceptorFactory {

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {
        return new KotlinFilterInterceptor(c -> true,
                new ClasspathTestIdentifier(params.data().getMutationClassPaths()), makeFilters(),
                        Collections.emptyList(), params, false);
    }

    /**
     * Called on every createInterceptor call, so each interceptor gets its own new filter
     * instance.
     */
    private List<KotlinFilter> makeFilters() {
        return Arrays.asList(
                new NonNullableCollectionNullCheck()
        );
    }

    @Override
    public Feature provides() {
        // KOTLIN_EXTRA stays off until a run enables it, and reuses description() for its text.
        return Feature.named("KOTLIN_EXTRA")
                .withOnByDefault(false)
                .withDescription(description());
    }

    @Override
    public String description() {
        return "Additional Kotlin filtering that may catch legitimate code";
    }

}
