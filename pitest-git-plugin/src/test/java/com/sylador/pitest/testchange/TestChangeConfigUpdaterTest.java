/*
 * Tests TestChangeConfigUpdater, which rewrites PIT's ReportOptions from git state found under a
 * base directory. Each test gets its own temporary directory holding a licence, with the licence
 * check mocked statically unless a test closes the mock. The tests cover plugin metadata and
 * parameters, failure without a repository, clearing the fail-when-no-mutations flag, and how
 * excluded-test predicates are built from changes while keeping existing ones. They also check
 * that src/test source directories mirroring src/main ones are added only when they exist on disk.
 */
package com.sylador.pitest.testchange;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import com.sylador.TestLicence;
import com.sylador.pitest.git.FakeCompiler;
import com.sylador.pitest.licence.Licence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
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
import org.pitest.mutationtest.config.PluginServices;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.plugin.FeatureSetting;
import org.pitest.plugin.ToggleStatus;

class TestChangeConfigUpdaterTest {

    Clock clock = TestLicence.fixedLicenceExpires();


    /**
     * Opened in licensed and released in release. closeOnDemand tolerates a test having closed it
     * already.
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
    void refusesUnsignedLicence() {
        // Closing the static mock makes the real Licence code run, so updateConfig is expected to
        // fail from within checkSignature even with a licence installed by setUp.
        licences.close();
        ReportOptions data = new ReportOptions();
        data.setSourceDirs(emptyList());
        data.setReportDir("");

        assertThatCode(() -> underTest.updateConfig(settings(), data))
                .hasStackTraceContaining("checkSignature");
    }

    /**
     * Rebuilt in setUp for every test from that test's temporary directory and the shared clock.
     */
    TestChangeConfigUpdater underTest;

    Path baseDir;

    @BeforeEach
    void setUp(@TempDir Path path) {
        baseDir = path;
        underTest = new TestChangeConfigUpdater(path, clock);
        TestLicence.installLicence(baseDir);
    }

    @Test
    void pluginIsDiscovered() {
        PluginServices plugins = PluginServices.makeForContextLoader();

        Optional<TestChangeConfigUpdater> actual = StreamSupport.stream(plugins.findToolClasspathPlugins().spliterator(), false)
                .filter(p -> p instanceof TestChangeConfigUpdater)
                .map(TestChangeConfigUpdater.class::cast)
                .findAny();

        assertThat(actual).isPresent();
    }

    @Test
    void isDisabledByDefault() {
        assertThat(underTest.provides().isOnByDefault())
                .isFalse();
    }

    @Test
    void isEnabledByGitTestFeature() {
        assertThat(underTest.provides().name())
                .isEqualTo("git_test");
    }

    @Test
    void descriptionMakesSense() {
        assertThat(underTest.provides().description())
                .contains("Mutate only code covered by changed tests");
    }


    @Test
    void describesItsParameters() {
        // The order matters: containsExactly requires from, to and maxSteps in exactly this
        // sequence.
        assertThat(underTest.provides().params().stream().map(p -> p.name()))
                .containsExactly("from", "to", "maxSteps");
    }

    @Test
    void errorsWhenNoGitRepoFound() {
        ReportOptions data = new ReportOptions();
        data.setSourceDirs(emptyList());
        data.setReportDir("");

        // setUp installs the licence but never runs git init, so updateConfig must fail with this
        // message.
        assertThatCode(() -> underTest.updateConfig(settings(), data))
                .hasMessageContaining("no git repo found");
    }

    @Test
    void unsetsFailWhenNoMutationsFlag() throws Exception {
        Git.init().setDirectory(baseDir.toFile()).call();
        ReportOptions data = new ReportOptions();
        data.setReportDir("");
        data.setFailWhenNoMutations(true);
        data.setSourceDirs(emptyList());

        // settings() supplies no from or to values. The flag must still be cleared once a
        // repository exists.
        underTest.updateConfig(settings(), data);
        assertThat(data.shouldFailWhenNoMutations())
                .isFalse();
    }

    @Test
    void excludesAllTestsWhenNoGitChanges() throws Exception {
        Git.init().setDirectory(baseDir.toFile()).call();
        ReportOptions data = new ReportOptions();
        data.setReportDir("");
        data.setSourceDirs(emptyList());

        underTest.updateConfig(settings(), data);
        // With no changes, exactly one predicate is added, and it excludes an arbitrary name such
        // as "foo", so every test class is excluded.
        assertThat(data.getExcludedTestClasses())
                .hasSize(1);
        assertThat(data.getExcludedTestClasses().iterator().next().test("foo"))
                .isTrue();
    }


    @Test
    void doesNotExcludeChangedTests() throws Exception {
        Git.init().setDirectory(baseDir.toFile()).call();

        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        compiler.createSourceAndBinary("com/example/Example.java", 2);

        ReportOptions data = reportOptionsFor(compiler);

        underTest.updateConfig(params("HEAD", "-local-"), data);

        assertThat(data.getExcludedTestClasses())
                .hasSize(1);
        // Example was written by FakeCompiler and counts as changed, so the predicate lets it
        // through while excluding the untouched com.example.Unchanged.
        assertThat(data.getExcludedTestClasses().iterator().next().test("com.example.Unchanged"))
                .isTrue();
        assertThat(data.getExcludedTestClasses().iterator().next().test("com.example.Example"))
                .isFalse();

    }

    @Test
    void keepsExistingExclusions() throws Exception {
        Git.init().setDirectory(baseDir.toFile()).call();

        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        compiler.createSourceAndBinary("com/example/Example.java", 2);

        ReportOptions data = reportOptionsFor(compiler);
        // Pre-existing exclusion. The size of 2 below shows the updater appends its own predicate
        // instead of replacing this list.
        data.setExcludedTestClasses(singletonList(s -> s.contains("Example")));

        underTest.updateConfig(params("HEAD", "-local-"), data);

        assertThat(data.getExcludedTestClasses())
                .hasSize(2);

    }

    @Test
    void ignoresUnlicensedClasses() throws
            Exception {
        Git.init().setDirectory(baseDir.toFile()).call();

        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        // This class lies outside the com.example.* targets set by reportOptionsFor.
        compiler.createSourceAndBinary("com/not/licenced/Example.java", 2);

        ReportOptions data = reportOptionsFor(compiler);

        underTest.updateConfig(params("HEAD", "-local-"), data);

        // The added predicate still excludes this class, even though a source file was created for
        // it.
        assertThat(data.getExcludedTestClasses().iterator().next().test("com/not/licenced/Example"))
                .isTrue();

    }

    @Test
    void addsTestMirroringMainWhenPresent() throws Exception {
        Git.init().setDirectory(baseDir.toFile()).call();
        Path main = baseDir.resolve("src").resolve("main").resolve("kotlin");
        Path java = baseDir.resolve("src").resolve("main").resolve("java");

        Path test = baseDir.resolve("src").resolve("test").resolve("kotlin");
        Path javaTest = baseDir.resolve("src").resolve("test").resolve("java");
        // Only the test mirrors are created on disk; the main directories never are. So a mirror
        // is added based on the test directory existing, not the main one.
        Files.createDirectories(test);
        Files.createDirectories(javaTest);

        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);

        ReportOptions data = reportOptionsFor(compiler);
        data.setSourceDirs(asList(main, java));

        underTest.updateConfig(params("HEAD", "-local-"), data);

        // Both main directories keep their place and gain their src/test counterpart, in any
        // order.
        assertThat(data.getSourcePaths())
                .containsExactlyInAnyOrder(main, java, test, javaTest);
    }

    @Test
    void doesNotAddTestDirWhenNotPresent() throws Exception {
        Git.init().setDirectory(baseDir.toFile()).call();
        Path main = baseDir.resolve("src").resolve("main").resolve("kotlin");
        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);

        ReportOptions data = reportOptionsFor(compiler);
        data.setSourceDirs(asList(main));

        underTest.updateConfig(params("HEAD", "-local-"), data);

        // src/test/kotlin was never created, so no mirror is added and only the original main
        // directory remains.
        assertThat(data.getSourcePaths())
                .containsExactly(main);

    }

    private FeatureSetting params(String from, String to) {
        // maxSteps is left out, so these tests exercise only from and to.
        return new FeatureSetting("git_test", ToggleStatus.ACTIVATE, makeParamValues(from, to));
    }

    private Map<String, List<String>> makeParamValues(String from, String to) {
        Map<String, List<String>> values = new HashMap<>();
        values.put("from", singletonList(from));
        values.put("to", singletonList(to));
        return values;
    }

    private ReportOptions reportOptionsFor(FakeCompiler compiler) throws IOException {
        ReportOptions data = new ReportOptions();
        data.setReportDir("");
        data.setSourceDirs(singletonList(compiler.srcDir().toRealPath()));
        data.setClassPathElements(singletonList(compiler.binDir().toString()));
        data.setTargetClasses(singletonList("com.example.*"));
        return data;
    }

    /**
     * An empty feature name and no parameter values. The tests using it rely on updateConfig
     * proceeding without from or to.
     */
    FeatureSetting settings() {
        Map<String, List<String>> values = new HashMap<>();
        return new FeatureSetting("", ToggleStatus.ACTIVATE, values);
    }
}
