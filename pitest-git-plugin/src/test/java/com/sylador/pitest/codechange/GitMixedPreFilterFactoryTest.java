/*
 * Tests for GitMixedPreFilterFactory: plugin discovery, its metadata, the licence check and how it
 * filters mutants. Before each test, licensed() opens a static mock of Licence, and release()
 * closes it afterwards. Filtering tests create a git repository in a temporary directory and write
 * a source file with FakeCompiler. They then build InterceptorParameters from a from/to/scope map
 * plus ReportOptions pointing at the compiler's directories, and pass mutants to intercept. With
 * no repository every mutant is kept; a changed class keeps all of its mutants; a repository with
 * no changes keeps none.
 */
package com.sylador.pitest.codechange;

import com.sylador.TestLicence;
import com.sylador.pitest.git.FakeCompiler;
import com.sylador.pitest.git.Scope;
import com.sylador.pitest.licence.Licence;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.config.PluginServices;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationDetailsMother;
import org.pitest.plugin.FeatureSetting;
import org.pitest.plugin.ToggleStatus;

import static com.sylador.pitest.Util.notUsed;
import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.pitest.classinfo.ClassName.fromString;
import static org.pitest.mutationtest.LocationMother.aLocation;
import static org.pitest.mutationtest.LocationMother.aMutationId;

/**
 * The pre-scan counterpart to GitMixedInterceptorFactory, attached to the same git_mixed feature.
 */
class GitMixedPreFilterFactoryTest {

    Clock clock = TestLicence.fixedLicenceExpires();


    /**
     * Opened before each test and closed after it; a test that needs the real licence code closes
     * it early.
     */
    MockedStatic<Licence> licences;

    @BeforeEach
    void licensed() {
        // The "GIT" argument matches the feature name that makeParams uses for its FeatureSetting.
        licences = TestLicence.behindTheCheck("GIT");
    }

    @AfterEach
    void release() {
        // closeOnDemand closes only if the mock is still open, so it does not fail after
        // refusesUnsignedLicence has already closed it.
        licences.closeOnDemand();
    }

    @Test
    void refusesUnsignedLicence(@TempDir Path baseDir) {
        // Once the mock is closed, the real Licence code runs, so the installed licence's
        // signature is checked inside createInterceptor.
        licences.close();
        TestLicence.installLicence(baseDir);
        GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory(baseDir, clock);

        // The assertion looks for the method name anywhere in the stack trace, not for a
        // particular exception type.
        assertThatCode(() -> underTest.createInterceptor(params()))
            .hasStackTraceContaining("checkSignature");
    }

    @Test
    void pluginIsDiscovered() {
        final PluginServices plugins = PluginServices.makeForContextLoader();
        // Searches the plugins found on the tool classpath; finding one shows the factory is
        // registered for discovery.
        final Optional<GitMixedPreFilterFactory> actual = StreamSupport
                .stream(plugins.findToolClasspathPlugins().spliterator(), false)
                .filter(p -> p instanceof GitMixedPreFilterFactory)
                .map(GitMixedPreFilterFactory.class::cast)
                .findAny();
        assertThat(actual).isPresent();
    }

    @Test
    void isDisabledByDefault() {
        // The no-argument constructor is used only for metadata checks; filtering tests use the
        // base-dir and clock constructor.
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory();
        assertThat(underTest.provides().isOnByDefault()).isFalse();
    }

    @Test
    void isMarkedInternal() {
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory();
        // Internal, so it is driven by the git_mixed feature rather than enabled on its own.
        assertThat(underTest.provides().isInternal()).isTrue();
    }

    @Test
    void isEnabledByGitMixedFeature() {
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory();
        // Same name as MixedConfigUpdate's feature, so both switch on together.
        assertThat(underTest.provides().name()).isEqualTo("git_mixed");
    }

    @Test
    void descriptionMakesSense() {
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory();
        assertThat(underTest.provides().description()).contains("Limit mutation by git commit for tests and code");
    }

    @Test
    void producesPrescanFilters(@TempDir Path baseDir) {
        TestLicence.installLicence(baseDir);
        TestLicence.installLicence(baseDir);
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory(baseDir, clock);
        // params() supplies null settings and no source directories, so only the interceptor's
        // type is checked here.
        final MutationInterceptor actual = underTest.createInterceptor(params());
        // Must run as a pre-scan filter, before the line-level interceptor sees any mutants.
        assertThat(actual.type()).isEqualTo(InterceptorType.PRE_SCAN_FILTER);
    }

    @Test
    void doesNotFilterClassesWhenGitRepoNotDetected(@TempDir Path baseDir) {
        TestLicence.installLicence(baseDir);
        TestLicence.installLicence(baseDir);
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory(baseDir, clock);
        final MutationInterceptor actual = underTest.createInterceptor(params());
        final Collection<MutationDetails> mutants = MutationDetailsMother.aMutationDetail().build(3);
        // containsAll proves none of the three mutants was dropped, though it does not rule out
        // extra entries.
        assertThat(actual.intercept(mutants, notUsed())).containsAll(mutants);
    }

    /**
     * Unlike the interceptor factory, which drops the line 3 mutant, this filter keeps both once
     * the class has a change, even with LINE scope.
     */
    @Test
    void doesNotFilterClassesWhenAChangedClassIsDetectedRegardlessOfScope(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        // The new repository has no commits, and the file written below is never added, so any
        // change comes from the working tree.
        Git.init()
                .setDirectory(baseDir.toFile())
                .call();
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory(baseDir, clock);
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        compiler.createSourceAndBinary("com/example/Example.java", 2);

        // HEAD is compared with "-local-", as in the interceptor factory's line-scope test.
        final InterceptorParameters params = makeParams(compiler, "HEAD", "-local-", Scope.LINE);
        final MutationInterceptor interceptor = underTest.createInterceptor(params);

        final MutationDetails include = MutationDetailsMother.aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(fromString("com.example.Example"))))
                .withFilename("Example.java")
                .withLineNumber(2)
                .build();
        final MutationDetails wrongLine = MutationDetailsMother.aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(fromString("com.example.Example"))))
                .withFilename("Example.java")
                .withLineNumber(3)
                .build();

        final Collection<MutationDetails> actual = interceptor.intercept(asList(include, wrongLine), notUsed());
        // containsExactly also checks order, so the mutants come back in the order they were
        // given.
        assertThat(actual).containsExactly(include, wrongLine);
    }

    /**
     * A repository with no changes drops every mutant, the opposite of having no repository, where
     * everything is kept.
     */
    @Test
    void filtersWhenNoGitChangesPresent(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        Git.init()
                .setDirectory(baseDir.toFile())
                .call();
        final GitMixedPreFilterFactory underTest = new GitMixedPreFilterFactory(baseDir, clock);
        // No source file is created, so the working tree holds no change for the filter to match.
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);

        final InterceptorParameters params = makeParams(compiler, "HEAD", "-local-", Scope.LINE);
        final MutationInterceptor interceptor = underTest.createInterceptor(params);

        // The default mutant's class is irrelevant; with no changes nothing can match.
        final MutationDetails include = MutationDetailsMother.aMutationDetail().build();

        final Collection<MutationDetails> actual = interceptor.intercept(asList(include), notUsed());
        assertThat(actual).isEmpty();
    }


    /**
     * Shortcut that builds the standard three-key parameter map and passes it on.
     */
    private InterceptorParameters makeParams(FakeCompiler compiler, String from, String to, Scope scope) throws Exception {
        return makeParams(compiler, makeParamValues(from, to, scope));
    }

    /**
     * maxSteps is left out, so the factory's own default applies; the HashMap stays mutable so
     * callers can add keys.
     */
    private Map<String, List<String>> makeParamValues(String from, String to, Scope scope) {
        final Map<String, List<String>> values = new HashMap<>();
        values.put("from", Collections.singletonList(from));
        values.put("to", Collections.singletonList(to));
        values.put("scope", Collections.singletonList(scope.toString()));
        return values;
    }

    /**
     * The source directory is given as a real path and the classpath as the binary directory's
     * string form; target classes are limited to com.example.*, the package the fake compiler
     * writes to.
     */
    private InterceptorParameters makeParams(FakeCompiler compiler, Map<String, List<String>> values) throws Exception {
        final ReportOptions data = new ReportOptions();
        data.setSourceDirs(Collections.singletonList(compiler.srcDir()
                .toRealPath()));
        data.setReportDir("");
        data.setClassPathElements(Collections.singletonList(compiler.binDir()
                .toString()));

        data.setTargetClasses(Collections.singletonList("com.example.*"));

        // Settings are named "GIT" and activated, carrying the from, to and scope values.
        final FeatureSetting settings = new FeatureSetting("GIT", ToggleStatus.ACTIVATE, values);
        // Only settings and report options are supplied, so creating the filter must not depend on
        // the other three arguments.
        return new InterceptorParameters(settings, data, null, null, null);
    }

    /**
     * Parameters with no feature settings and empty source and code paths, used where no
     * repository or change is involved.
     */
    private InterceptorParameters params() {
        final ReportOptions data = new ReportOptions();
        data.setSourceDirs(Collections.emptyList());
        data.setReportDir("");
        data.setCodePaths(Collections.emptyList());
        return new InterceptorParameters(null, data, null, null, null);
    }
}
