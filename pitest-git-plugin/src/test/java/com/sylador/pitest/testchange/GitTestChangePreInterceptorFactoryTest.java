/*
 * Tests the pre-scan variant of the git_test factory, which needs a licence and a git repository
 * under a base directory. Licence checks are mocked statically around each test, and one test
 * lifts the mock to reach the real check. The remaining tests cover plugin discovery and feature
 * metadata, the interceptor type, pass-through when no repository exists, keeping mutants of a
 * changed class whatever their line, and dropping mutants when the repository has no changes. The
 * makeParams helpers build report options that point at FakeCompiler's source and binary
 * directories, plus a FeatureSetting carrying from, to and scope.
 */
package com.sylador.pitest.testchange;

import static com.sylador.pitest.Util.notUsed;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.pitest.classinfo.ClassName.fromString;
import static org.pitest.mutationtest.LocationMother.aLocation;
import static org.pitest.mutationtest.LocationMother.aMutationId;
import static org.pitest.mutationtest.engine.MutationDetailsMother.aMutationDetail;

import com.sylador.TestLicence;
import com.sylador.pitest.codechange.GitInterceptorFactory;
import com.sylador.pitest.git.FakeCompiler;
import com.sylador.pitest.git.Scope;
import com.sylador.pitest.licence.Licence;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Collection;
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

class GitTestChangePreInterceptorFactoryTest {

    Clock clock = TestLicence.fixedLicenceExpires();


    /**
     * Static mock of Licence opened before each test. A test that needs the real licence code
     * closes it early, and closeOnDemand in release then skips the second close instead of
     * failing.
     */
    MockedStatic<Licence> licences;

    @BeforeEach
    void licensed() {
        licences = TestLicence.behindTheCheck("GIT");
    }

    @AfterEach
    void release() {
        licences.closeOnDemand();
    }

    @Test
    void refusesUnsignedLicence(@TempDir Path baseDir) {
        // Closing the static mock lets the real Licence code run, so createInterceptor is expected
        // to throw from within checkSignature.
        licences.close();
        TestLicence.installLicence(baseDir);
        GitInterceptorFactory underTest = new GitTestChangePreInterceptorFactory(baseDir, clock);

        assertThatCode(() -> underTest.createInterceptor(params()))
            .hasStackTraceContaining("checkSignature");
    }

    @Test
    void pluginIsDiscovered() {
        PluginServices plugins = PluginServices.makeForContextLoader();

        // Same service lookup as in the other factory tests. It only proves registration, because
        // no interceptor is created here.
        Optional<GitTestChangePreInterceptorFactory> actual = StreamSupport.stream(plugins.findToolClasspathPlugins().spliterator(), false)
                .filter(p -> p instanceof GitTestChangePreInterceptorFactory)
                .map(GitTestChangePreInterceptorFactory.class::cast)
                .findAny();

        assertThat(actual).isPresent();
    }

    @Test
    void isDisabledByDefault() {
        // The metadata tests use the no-argument constructor, so provides() has to work without a
        // base directory or clock.
        GitTestChangePreInterceptorFactory underTest = new GitTestChangePreInterceptorFactory();
        assertThat(underTest.provides().isOnByDefault())
                .isFalse();
    }

    @Test
    void isMarkedInternal() {
        GitTestChangePreInterceptorFactory underTest = new GitTestChangePreInterceptorFactory();
        assertThat(underTest.provides().isInternal())
                .isTrue();
    }

    @Test
    void isEnabledByGitTestFeature() {
        GitTestChangePreInterceptorFactory underTest = new GitTestChangePreInterceptorFactory();

        assertThat(underTest.provides().name())
                .isEqualTo("git_test");
    }

    @Test
    void descriptionMakesSense() {
        GitTestChangePreInterceptorFactory underTest = new GitTestChangePreInterceptorFactory();
        assertThat(underTest.provides().description())
                .contains("Mutate only classes covered by modified tests");
    }


    @Test
    void producesPrescanFilters(@TempDir Path baseDir) {
        TestLicence.installLicence(baseDir);
        TestLicence.installLicence(baseDir);

        GitInterceptorFactory underTest = new GitTestChangePreInterceptorFactory(baseDir, clock);
        // params() carries no feature setting and no source or code paths, yet the factory must
        // still return an interceptor typed as a pre-scan filter.
        MutationInterceptor actual = underTest.createInterceptor(params());

        assertThat(actual.type())
                .isEqualTo(InterceptorType.PRE_SCAN_FILTER);
    }


    @Test
    void doesNotFilterClassesWhenGitRepoNotDetected(@TempDir Path baseDir) {
        TestLicence.installLicence(baseDir);
        TestLicence.installLicence(baseDir);

        GitInterceptorFactory underTest = new GitTestChangePreInterceptorFactory(baseDir, clock);

        // baseDir holds a licence but no git repository, so the interceptor built here must let
        // every mutant through.
        MutationInterceptor actual = underTest.createInterceptor(params());

        // Three mutation details from the mother. containsAll means none of them may be dropped.
        Collection<MutationDetails> mutants = MutationDetailsMother.aMutationDetail().build(3);

        assertThat(actual.intercept(mutants, notUsed()))
                .containsAll(mutants);
    }

    @Test
    void doesNotFilterClassesWhenAChangedClassIsDetectedRegardlessOfScope(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        // A freshly initialised repository. The class FakeCompiler writes below is the change the
        // interceptor is expected to detect.
        Git.init().setDirectory(baseDir.toFile()).call();

        GitInterceptorFactory underTest = new GitTestChangePreInterceptorFactory(baseDir, clock);

        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        compiler.createSourceAndBinary("com/example/Example.java", 2);

        // Compares HEAD with the "-local-" target. The scope reaches the factory as the string
        // form of Scope.LINE.
        InterceptorParameters params = makeParams(compiler, "HEAD", "-local-", Scope.LINE);

        MutationInterceptor interceptor = underTest.createInterceptor(params);
        // The two mutants share class com.example.Example and differ only in line, 2 versus 3.
        // Both survive, so this filter does not narrow by changed line even with line scope.
        MutationDetails include = aMutationDetail().withId(aMutationId().withLocation(aLocation().withClass(fromString("com.example.Example")))).withFilename("Example.java").withLineNumber(2).build();
        MutationDetails wrongLine = aMutationDetail().withId(aMutationId().withLocation(aLocation().withClass(fromString("com.example.Example")))).withFilename("Example.java").withLineNumber(3).build();

        Collection<MutationDetails> actual = interceptor.intercept(asList(include, wrongLine), notUsed());

        assertThat(actual)
                .containsExactly(include, wrongLine);
    }

    @Test
    void filtersWhenNoGitChangesPresent(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        Git.init().setDirectory(baseDir.toFile()).call();

        GitInterceptorFactory underTest = new GitTestChangePreInterceptorFactory(baseDir, clock);

        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);

        InterceptorParameters params = makeParams(compiler, "HEAD", "-local-", Scope.LINE);

        MutationInterceptor interceptor = underTest.createInterceptor(params);
        // Nothing was written to the new repository, so there are no changes, and the default
        // mutation detail is expected to be removed.
        MutationDetails include = aMutationDetail().build();
        Collection<MutationDetails> actual = interceptor.intercept(asList(include), notUsed());

        assertThat(actual)
                .isEmpty();
    }

    private InterceptorParameters makeParams(FakeCompiler compiler, String from, String to, Scope scope) throws Exception {
        return makeParams(compiler, makeParamValues(from, to, scope));
    }


    /**
     * Each option is a one-element list because FeatureSetting stores every parameter as a list of
     * strings.
     */
    private Map<String, List<String>> makeParamValues(String from, String to, Scope scope) {
        Map<String, List<String>> values = new HashMap<>();
        values.put("from", singletonList(from));
        values.put("to", singletonList(to));
        values.put("scope", singletonList(scope.toString()));
        return values;
    }

    private InterceptorParameters makeParams(FakeCompiler compiler, Map<String, List<String>> values) throws Exception {
        ReportOptions data = new ReportOptions();
        // toRealPath resolves the temporary source directory to its real location and throws if it
        // is missing, which is one reason these helpers declare Exception.
        data.setSourceDirs(singletonList(compiler.srcDir().toRealPath()));
        data.setReportDir("");
        data.setClassPathElements(singletonList(compiler.binDir().toString()));
        // Limiting targets to com.example.* covers the Example class the tests compile.
        data.setTargetClasses(singletonList("com.example.*"));


        FeatureSetting settings = new FeatureSetting("GIT", ToggleStatus.ACTIVATE, values);
        return new InterceptorParameters(settings, data, null, null, null);
    }

    private InterceptorParameters params() {
        ReportOptions data = new ReportOptions();
        data.setSourceDirs(emptyList());
        data.setReportDir("");
        data.setCodePaths(emptyList());
        // No FeatureSetting and empty source and code paths. These minimal options are used by the
        // tests that configure no git comparison.
        return new InterceptorParameters(null, data, null, null, null);
    }
}
