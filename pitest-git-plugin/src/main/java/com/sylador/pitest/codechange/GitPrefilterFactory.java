/*
 * Base for factories whose feature is fixed at construction. Its interceptor only checks whether
 * any change exists: it removes every mutant when the change set is empty and none otherwise.
 */
package com.sylador.pitest.codechange;

import com.sylador.pitest.git.MutantLocation;
import com.sylador.pitest.git.Scope;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Set;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.plugin.Feature;

public abstract class GitPrefilterFactory extends GitInterceptorFactory {
    private final Feature feature;

    public GitPrefilterFactory(Path baseDir, Clock clock, Feature feature) {
        super(baseDir, clock);
        this.feature = feature;
    }

    @Override
    public Feature provides() {
        return feature;
    }

    @Override
    public String description() {
        // The description comes from the supplied feature rather than a fixed string.
        return feature.description();
    }

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {
        Scope scope = params.getString(SCOPE).map(Scope::fromString)
                .orElse(Scope.LINE);

        Set<MutantLocation> changes = findChanges(params, scope);
        //an empty change set removes every mutant; otherwise nothing is filtered here
        if ((changes != null) && (changes.isEmpty())) {
            return new GitFilter(m -> false);
        }
        return new GitFilter(m -> true);
    }
}
