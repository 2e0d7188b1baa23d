/*
 * Tests for the factory that builds the git-based mutation interceptor. They cover plugin
 * discovery through PluginServices, the feature it provides (off by default, its description, and
 * its four parameter names in order), refusal of a licence once real checks run, and filtering of
 * mutants. Each test runs with a fresh static mock of Licence, opened before the test and released
 * after it. The filtering tests create a git repository in a temp dir, compile a fake class with
 * FakeCompiler, and build InterceptorParameters from a parameter map plus the compiler's source
 * and binary dirs. They then pass MutationDetails through intercept and check which ones survive.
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
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.pitest.mutationtest.build.InterceptorParameters;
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

class GitMixedInterceptorFactoryTest {


    /**
     * Clock handed to every factory built here; its instant comes from TestLicence, so licence
     * time checks see the same moment on each run.
     */
    Clock clock = TestLicence.fixedLicenceExpires();


    /**
     * Static mock of Licence, replaced before each test; while open, licence checks go to the mock
     * instead of the real class.
     */
    MockedStatic<Licence> licences;

    @BeforeEach
    void licensed() {
        licences = TestLicence.behindTheCheck("GIT");
    }

    @AfterEach
    void release() {
        // closeOnDemand is used rather than close because refusesUnsignedLicence has already
        // released the mock, and Mockito's close fails on a mock that is already released.
        licences.closeOnDemand();
    }

    @Test
    void pluginIsDiscovered() {
        final PluginServices plugins = PluginServices.makeForContextLoader();
        // findToolClasspathPlugins returns an Iterable, so it is wrapped in a sequential stream to
        // look for any instance of the factory.
        final Optional<GitMixedInterceptorFactory> actual = StreamSupport.stream(plugins.findToolClasspathPlugins().spliterator(),
                false).filter(p -> p instanceof GitMixedInterceptorFactory).map(GitMixedInterceptorFactory.class::cast).findAny();
        assertThat(actual).isPresent();
    }

    @Test
    void isDisabledByDefault(@TempDir Path baseDir) {
        final GitMixedInterceptorFactory underTest = new GitMixedInterceptorFactory(baseDir, clock);
        assertThat(underTest.provides().isOnByDefault()).isFalse();
    }

    @Test
    void descriptionMakesSense(@TempDir Path baseDir) {
        final GitMixedInterceptorFactory underTest = new GitMixedInterceptorFactory(baseDir, clock);
        assertThat(underTest.provides().description()).contains("Limit mutation by git commit for tests and code");
    }

    @Test
    void describesItsParameters(@TempDir Path baseDir) {
        final GitMixedInterceptorFactory underTest = new GitMixedInterceptorFactory(baseDir, clock);
        // containsExactly also checks order, so reordering the declared parameters breaks this
        // test.
        assertThat(underTest.provides().params().stream().map(p-> p.name())).containsExactly("from", "to",
                    "scope", "maxSteps");
    }

    @Test
    void refusesUnsignedLicence(@TempDir Path baseDir) {
        // Releasing the mock lets the real Licence code run, and the test passes only if the
        // resulting failure's stack trace contains a checkSignature frame.
        licences.close();
        TestLicence.installLicence(baseDir);
        final GitMixedInterceptorFactory underTest = new GitMixedInterceptorFactory(baseDir, clock);
        assertThatCode(() -> underTest.createInterceptor(params())).hasStackTraceContaining("checkSignature");
    }

    @Test
    void doesNotFilterClassesWhenGitRepoNotDetected(@TempDir Path baseDir) {
        TestLicence.installLicence(baseDir);
        final GitMixedInterceptorFactory underTest = new GitMixedInterceptorFactory(baseDir, clock);
        final MutationInterceptor actual = underTest.createInterceptor(params());
        final Collection<MutationDetails> mutants = MutationDetailsMother.aMutationDetail().build(3);
        // With no repository in baseDir, all three mutants come back; containsAll permits extra
        // entries but not dropped ones.
        assertThat(actual.intercept(mutants, notUsed())).containsAll(mutants);
    }

    @Test
    void filtersAtLineLevelWhenScopeIsLine(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        Git.init()
                .setDirectory(baseDir.toFile())
                .call();
        final GitMixedInterceptorFactory underTest = new GitMixedInterceptorFactory(baseDir, clock);
        final FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        // The Example source and class file are written after git init and never committed.
        compiler.createSourceAndBinary("com/example/Example.java", 2);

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
        // Under Scope.LINE only the line-2 mutant is kept; the line-3 mutant of the same class and
        // file is filtered out.
        assertThat(actual).containsExactly(include);
    }

    @Test
    void respectsDirectoryStepsParameter(@TempDir Path baseDir) throws Exception {
        Git.init()
                .setDirectory(baseDir.toFile())
                .call();
        final Path submodule = baseDir.resolve("amodule/submodule");
        // The licence and the factory are rooted two directories below the repository root, while
        // git init ran at baseDir.
        TestLicence.installLicence(submodule);
        final GitMixedInterceptorFactory underTest = new GitMixedInterceptorFactory(submodule, clock);
        final FakeCompiler compiler = FakeCompiler.makeCompiler(submodule);

        final Map<String, List<String>> values = makeParamValues("HEAD", "-local-", Scope.LINE);
        // The map from makeParamValues is a mutable HashMap, so maxSteps can be added after the
        // fact; here it allows one step.
        values.put("maxSteps", Collections.singletonList("1"));
        final InterceptorParameters params = makeParams(compiler, values);
        final MutationInterceptor interceptor = underTest.createInterceptor(params);

        final MutationDetails include = MutationDetailsMother.aMutationDetail()
                .withId(aMutationId().withLocation(aLocation()
                        .withClass(fromString("com.example.NotInGit"))))
                .withFilename("NotInGit.java")
                .build();

        final Collection<MutationDetails> actual = interceptor.intercept(asList(include), notUsed());
        // NotInGit is never compiled or committed, yet the mutant is kept, which matches the
        // pass-through seen when no repository is detected.
        assertThat(actual).containsExactly(include);

    }

    private InterceptorParameters makeParams(FakeCompiler compiler, String from, String to, Scope scope) throws Exception {
        return makeParams(compiler, makeParamValues(from, to, scope));
    }

    /**
     * Each value is a single-element list, and scope is stored via toString; maxSteps is absent
     * unless a caller adds it.
     */
    private Map<String, List<String>> makeParamValues(String from, String to, Scope scope) {
        final Map<String, List<String>> values = new HashMap<>();
        values.put("from", Collections.singletonList(from));
        values.put("to", Collections.singletonList(to));
        values.put("scope", Collections.singletonList(scope.toString()));
        return values;
    }

    private InterceptorParameters makeParams(FakeCompiler compiler, Map<String, List<String>> values) throws Exception {
        final ReportOptions data = new ReportOptions();
        // toRealPath resolves symlinks and throws if the source dir does not exist, so the
        // compiler must have created it first.
        data.setSourceDirs(Collections.singletonList(compiler.srcDir()
                .toRealPath()));
        data.setReportDir("");
        data.setClassPathElements(Collections.singletonList(compiler.binDir()
                .toString()));

        // Restricts mutation targets to the com.example package that the fake compiler writes
        // into.
        data.setTargetClasses(Collections.singletonList("com.example.*"));

        // Settings are registered under the GIT feature name and activated, carrying the from, to
        // and scope values.
        final FeatureSetting settings = new FeatureSetting("GIT", ToggleStatus.ACTIVATE, values);
        return new InterceptorParameters(settings, data, null, null, null);
    }

    private RevCommit addAndCommitAll(Git git) throws GitAPIException {
        git.add()
                .addFilepattern(".")
                .call();
        return git.commit()
                .setMessage("msg")
                .call();
    }

    /**
     * Minimal parameters with a null FeatureSetting and empty source and code paths, enough for
     * tests that only need createInterceptor to run.
     */
    private InterceptorParameters params() {
        final ReportOptions data = new ReportOptions();
        data.setSourceDirs(Collections.emptyList());
        data.setReportDir("");
        data.setCodePaths(Collections.emptyList());
        return new InterceptorParameters(null, data, null, null, null);
    }



}
