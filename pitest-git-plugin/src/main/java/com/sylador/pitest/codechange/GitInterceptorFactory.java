/*
 * Builds the git-based mutation filter. It reads the from, to, scope and maxSteps parameters, asks
 * GitChanges for the changed locations between two refs, and turns that set into a predicate for a
 * GitFilter. The working directory and clock, fixed at construction, go to both the
 * repository-root search and the change lookup. Subclasses reuse findChanges and makePredicate
 * with their own features and filters.
 */
package com.sylador.pitest.codechange;

import com.sylador.pitest.git.GitChanges;
import com.sylador.pitest.git.GitRef;
import com.sylador.pitest.git.MutantLocation;
import com.sylador.pitest.git.RepoRootFinder;
import com.sylador.pitest.git.Scope;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;
import org.pitest.plugin.FeatureParameter;

public class GitInterceptorFactory implements MutationInterceptorFactory {

    protected static final FeatureParameter FROM = FeatureParameter.named("from")
            .withDescription("Analyse commits since this ref or branch");

    protected static final FeatureParameter TO = FeatureParameter.named("to")
            .withDescription("Analyse up to this ref of branch. Defaults to analysing uncommitted changes.");

    protected static final FeatureParameter SCOPE = FeatureParameter.named("scope")
            .withDescription("Limit analysis to changed classes or lines with CLASS or LINE (default)");

    protected static final FeatureParameter DIRECTORY_STEPS = FeatureParameter.named("maxSteps")
            .withDescription("Max number of directories to ascending looking for a git repo.");

    private final Clock clock;
    private final Path workingDir;

    public GitInterceptorFactory() {
        // Paths.get("") is the process's current directory; making it absolute fixes it when the
        // factory is built.
        this(Paths.get("").toAbsolutePath(), Clock.systemUTC());
    }

    protected GitInterceptorFactory(Path workingDir, Clock clock) {
        this.workingDir = workingDir;
        this.clock = clock;
    }

    @Override
    public String description() {
        return "Limits mutation by git commit";
    }



    @Override
    public Feature provides() {
        return Feature.named("GIT")
                .withOnByDefault(false)
                .withDescription(description())
                .withParameter(FROM)
                .withParameter(TO)
                .withParameter(SCOPE)
                .withParameter(DIRECTORY_STEPS);

    }

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {
        // An absent scope means LINE; Scope.fromString decides which other strings are accepted.
        Scope scope = params.getString(SCOPE).map(Scope::fromString)
                .orElse(Scope.LINE);
        // The change lookup runs once, when the interceptor is created, not once per class.
        return new GitFilter(makePredicate(findChanges(params, scope),scope));
    }


    protected Set<MutantLocation> findChanges(InterceptorParameters params, Scope scope) {
        // maxSteps bounds the RepoRootFinder's search; when absent, its default applies.
        int maxSteps = params.getInteger(DIRECTORY_STEPS)
                .orElse(RepoRootFinder.DEFAULT_BACK_STEPS);
        RepoRootFinder rootFinder = new RepoRootFinder(workingDir, maxSteps);

        // With no from parameter the comparison starts at HEAD, and with no to parameter it ends
        // at GitRef.LOCAL.
        GitRef since = params.getString(FROM)
                .map(GitRef::fromString)
                .orElse(GitRef.HEAD);

        GitRef to = params.getString(TO)
                .map(GitRef::fromString)
                .orElse(GitRef.LOCAL);

        GitChanges changesClient = new GitChanges(workingDir, clock);
        return changesClient.findChanges(rootFinder, since, to, scope, params.data());
    }

    protected Predicate<MutantLocation> makePredicate(Set<MutantLocation> changes, Scope scope) {
        //no change information available, so include every mutant
        if (changes == null) {
            return m -> true;
        }

        switch (scope) {
            case LINE:
                return changes::contains;
            case CLASS:
                return classOnlyFilter(changes);
            default:
                throw new IllegalStateException("Unknown scope " + scope);
        }
    }

    private Predicate<MutantLocation> classOnlyFilter(Set<MutantLocation> changes) {
        // The class set is built once when the predicate is made, not on every test.
        Set<ClassName> changedClasses = modifiedClasses(changes);
        return l-> changedClasses.contains(l.className());
    }

    private Set<ClassName> modifiedClasses(Set<MutantLocation> modified) {
        return modified.stream().map(MutantLocation::className)
                .collect(Collectors.toSet());
    }

}
