/*
 * Filters mutations by changed location unless the class being mutated is covered by a test from a
 * changed class, in which case all its mutations are kept. begin works this out per class from the
 * coverage database and stores it in a field that intercept reads, so begin must run for a class
 * before intercept is called for it.
 */
package com.sylador.pitest.codechange;

import com.sylador.pitest.git.MutantLocation;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassName;
import org.pitest.coverage.CoverageDatabase;
import org.pitest.coverage.TestInfo;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

public class GitMixedFilter implements MutationInterceptor {

    private final CoverageDatabase cd;
    private final Set<ClassName> changedClasses;
    private final Predicate<MutantLocation> predicate;


    /**
     * Holds the answer for the class given to the latest begin; each begin overwrites it and end
     * does not clear it.
     */
    private boolean coveredByAChangedTest = false;

    public GitMixedFilter(CoverageDatabase cd, Set<ClassName> changedClasses,
            Predicate<MutantLocation> predicate) {
        this.cd = cd;
        this.changedClasses = changedClasses;
        this.predicate = predicate;
    }

    @Override
    public InterceptorType type() {
        // An ordinary filter rather than a pre-scan one, as begin relies on coverage data.
        return InterceptorType.FILTER;
    }

    @Override
    public void begin(ClassTree clazz) {
        // Each covering test is reduced to its defining class, so a changed test class such as
        // FooTest makes every class it covers keep all its mutants.
        Collection<TestInfo> tests = cd.getTestsForClass(clazz.name());
        Set<ClassName> testClasses = tests.stream()
                .map(TestInfo.toDefiningClassName())
                .collect(Collectors.toSet());

        coveredByAChangedTest = testClasses.stream().anyMatch(changedClasses::contains);
    }

    @Override
    public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations, Mutater m) {
        if (coveredByAChangedTest) {
            return mutations;
        }

        return mutations.stream()
                .filter(this::include)
                .collect(Collectors.toList());
    }

    @Override
    public void end() {

    }

    private boolean include(MutationDetails mutationDetails) {
        MutantLocation location = MutantLocation.of(mutationDetails.getClassName(), mutationDetails.getLineNumber());
        return predicate.test(location);
    }


}
