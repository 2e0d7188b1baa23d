/*
 * Creates the GIT_MIXED interceptor. It looks up changed locations as the parent factory does,
 * derives the set of changed classes, and hands both, with the coverage database, to a
 * GitMixedFilter. The class set lets that filter keep all mutants of classes covered by a changed
 * test.
 */
package com.sylador.pitest.codechange;

import com.sylador.pitest.git.MutantLocation;
import com.sylador.pitest.git.Scope;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Set;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.plugin.Feature;

public class GitMixedInterceptorFactory extends GitInterceptorFactory {

    public GitMixedInterceptorFactory() {
        this(Paths.get("").toAbsolutePath(), Clock.systemUTC());
    }

    GitMixedInterceptorFactory(Path workingDir, Clock clock) {
        super(workingDir, clock);
    }

    @Override
    public Feature provides() {
        return Feature.named("GIT_MIXED")
                .withOnByDefault(false)
                .withDescription(description())
                .withParameter(FROM)
                .withParameter(TO)
                .withParameter(SCOPE)
                .withParameter(DIRECTORY_STEPS);

    }

    @Override
    public String description() {
        return "Limit mutation by git commit for tests and code";
    }

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {
        Scope scope = params.getString(SCOPE).map(Scope::fromString)
                .orElse(Scope.LINE);

        Set<MutantLocation> changes = findChanges(params, scope);
        //no change information available, therefore do no filtering
        if (changes == null) {
            // A pass-through GitFilter stands in for the mixed filter, so no coverage lookups are
            // made.
            return new GitFilter(m -> true);
        }

        // Class names are taken from every changed location, whatever the scope.
        Set<ClassName> classes = changes.stream().map(l -> l.className()).collect(Collectors.toSet());

        // makePredicate applies the chosen scope only to classes not covered by a changed test.
        return new GitMixedFilter(params.coverage(), classes, makePredicate(changes, scope));

    }



}
