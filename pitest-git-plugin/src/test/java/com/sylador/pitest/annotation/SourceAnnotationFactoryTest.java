/*
 * Tests SourceAnnotationFactory, which builds the listener that writes the annotations as JSON.
 * Before each test the static Licence methods are replaced through TestLicence; tests that need
 * the real checks close that mock first. Most tests create a real Git repository in a temporary
 * directory with a test licence installed, place an empty Foo.java below it, and drive the
 * factory's listener through runStart, one surviving mutant and runEnd. They then inspect the
 * captured JSON for the annotation level, for file paths relative to the repository root, and for
 * an empty array when the mutant's class is filtered out.
 */
package com.sylador.pitest.annotation;

import static com.sylador.pitest.Util.notUsed;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import com.sylador.ResultsMother;
import com.sylador.TestLicence;
import com.sylador.pitest.licence.Licence;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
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
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.DetectionStatus;
import org.pitest.mutationtest.ListenerArguments;
import org.pitest.mutationtest.LocationMother;
import org.pitest.mutationtest.MutationResultListener;
import org.pitest.mutationtest.config.PluginServices;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationDetailsMother;
import org.pitest.mutationtest.engine.MutationDetailsMother.MutationDetailsBuilder;
import org.pitest.plugin.FeatureSetting;
import org.pitest.plugin.ToggleStatus;

class SourceAnnotationFactoryTest {


    /**
     * Opened before and released after every test; a test that calls close() on it makes the real
     * Licence code run for the rest of that test.
     */
    MockedStatic<Licence> licences;

    @BeforeEach
    void licensed() {
        // The string passed here is handed to TestLicence as it stands.
        licences = TestLicence.behindTheCheck("GIT");
    }

    @AfterEach
    void release() {
        licences.closeOnDemand();
    }

    @Test
    void refusesUnsignedLicence(@TempDir Path dir) throws Exception {
        // The mock is closed before the run, so the licence installed by createRepo goes through
        // the real checks and the run is expected to fail in a frame named checkSignature.
        licences.close();
        createRepo(dir);

        assertThatCode(() -> runWithWorkingDirAndBackSteps(dir, dir, 1))
                .hasStackTraceContaining("checkSignature");
    }

    @Test
    void pluginIsDiscovered() {
        // Plugins are found through the context class loader, so the factory is only found if it
        // is registered as a service on the test classpath.
        PluginServices plugins = PluginServices.makeForContextLoader();

        Optional<SourceAnnotationFactory> actual = StreamSupport.stream(plugins.findToolClasspathPlugins()
                .spliterator(), false)
                .filter(p -> p instanceof SourceAnnotationFactory)
                .map(SourceAnnotationFactory.class::cast)
                .findAny();


        assertThat(actual).isPresent();
    }

    @Test
    void isNamedGitci() {
        SourceAnnotationFactory underTest = new SourceAnnotationFactory();
        assertThat(underTest.name()).isEqualTo("gitci");
    }

    @Test
    void featureIsNamedGitci() {
        SourceAnnotationFactory underTest = new SourceAnnotationFactory();
        assertThat(underTest.provides().name()).isEqualTo("gitci");
    }

    @Test
    void isActiveByDefault() {
        SourceAnnotationFactory underTest = new SourceAnnotationFactory();
        assertThat(underTest.provides().isOnByDefault()).isTrue();
    }

    @Test
    void hasSensibleDescription() {
        SourceAnnotationFactory underTest = new SourceAnnotationFactory();
        assertThat(underTest.description()).isEqualTo("Git CI annotations plugin");
    }

    @Test
    void setsAnnotationLevelBasedOnParameter(@TempDir Path dir) throws Exception {
        createRepo(dir);
        Path srcDir = dir.resolve("aModule/submodule/src/main/java");
        createFile(srcDir.resolve("com/example/Foo.java"));

        // The level setting "info" is expected to come out under GitHub's word "notice" in the
        // JSON; maxSteps is not set here, so its default applies.
        FeatureSetting feature = feature("level", "info");
        String workingDirAtRepoRoot = runWithWorkingDirAndFeature(dir, srcDir, feature);

        assertThat(workingDirAtRepoRoot).contains("annotation_level\":\"notice\"");
    }


    @Test
    void correctlyResolvesPathsWhenWorkingDirAtRepoRoot(@TempDir Path dir) throws Exception {
        createRepo(dir);
        Path srcDir = dir.resolve("aModule/submodule/src/main/java");
        createFile(srcDir.resolve("com/example/Foo.java"));

        // The working directory is the repository root itself, so one step is enough, and the file
        // path is expected relative to that root, starting at aModule.
        String workingDirAtRepoRoot = runWithWorkingDirAndBackSteps(dir, srcDir, 1);

        assertThat(workingDirAtRepoRoot).contains("\"aModule/submodule/src/main/java/com/example/Foo.java");
    }

    @Test
    void correctlyResolvesPathsWhenWorkingDirWithinSubModule(@TempDir Path dir) throws Exception {
        createRepo(dir);
        Path submodule = dir.resolve("aModule/submodule/subsubmodule/subsubsubmodule");
        Path srcDir = submodule.resolve("src/main/java");
        createFile(srcDir.resolve("com/example/Foo.java"));

        // The working directory is four levels below the repository (aModule, submodule,
        // subsubmodule, subsubsubmodule), so maxSteps is 4, and the expected path still starts at
        // aModule, the repository root.
        String actual = runWithWorkingDirAndBackSteps(submodule, srcDir, 4);

        assertThat(actual).contains("\"aModule/submodule/subsubmodule/subsubsubmodule/src/main/java/com/example/Foo.java");
    }

    @Test
    void filtersMutantsNotCoveredByLicence(@TempDir Path dir) throws Exception {
        createRepo(dir);
        Path submodule = dir.resolve("aModule/submodule");
        Path srcDir = submodule.resolve("src/main/java");
        createFile(srcDir.resolve("com/notLicenced/Foo.java"));

        // Same shape as the default mutant, but its class lies in com.notLicenced instead of
        // com.example, which is the only difference from the passing runs.
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail()
                .withId(LocationMother.aMutationId().withLocation(LocationMother.aLocation().withClass(ClassName.fromString("com.notLicenced.Foo"))))
                .withFilename("Foo.java");

        // The setting has an empty key and value, so every option keeps its default; the expected
        // output is an empty JSON array.
        String actual = runWithWorkingDirAndFeature(submodule, srcDir, feature("", ""), mutant.build());

        assertThat(actual).isEqualTo("[]");
    }

    @Test
    void doesNotResolvePathsWhenWorkingDirDeeperThanMaxSteps(@TempDir Path dir) throws Exception {
        createRepo(dir);
        Path submodule = dir.resolve("aModule/submodule");
        Path srcDir = submodule.resolve("src/main/java");
        createFile(srcDir.resolve("Foo.java"));

        // The mock is closed and only one step is allowed from a working directory two levels
        // below the repository where the licence was installed, so the run is expected to fail
        // with "No licence found".
        licences.close();
        assertThatCode(() -> runWithWorkingDirAndBackSteps(submodule, srcDir, 1))
                .hasMessageContaining("No licence found");
    }

    /**
     * Turns the step count into the string value of a "maxSteps" setting, e.g. 4 becomes "4".
     */
    private String runWithWorkingDirAndBackSteps(Path workingDir, Path srcDir, int backSteps) {

        FeatureSetting feature = feature("maxSteps", "" + backSteps);

        return runWithWorkingDirAndFeature(workingDir, srcDir, feature);
    }

    private String runWithWorkingDirAndFeature(Path workingDir, Path srcDir, FeatureSetting feature) {
        // The default mutant is in com.example.Foo with file name Foo.java, matching the file the
        // tests create below srcDir.
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail()
                .withId(LocationMother.aMutationId().withLocation(LocationMother.aLocation().withClass(ClassName.fromString("com.example.Foo"))))
                .withFilename("Foo.java");

        return runWithWorkingDirAndFeature(workingDir, srcDir, feature, mutant.build());
    }

    /**
     * The listener writes through the output strategy in args, which sends every requested writer
     * to bos; the returned text is what reached bos by the end of runEnd, decoded as UTF-8.
     */
    private String runWithWorkingDirAndFeature(Path workingDir, Path srcDir, FeatureSetting feature, MutationDetails mutant) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ListenerArguments args = args(srcDir, bos).withSetting(feature);

        // The factory gets a fixed test licence and an explicit working directory instead of the
        // process's own, so each test chooses where the path search starts.
        SourceAnnotationFactory underTest = new SourceAnnotationFactory(TestLicence.fixedLicenceExpires(), workingDir);

        MutationResultListener listener = underTest.getListener(notUsed(), args);

        listener.runStart();
        listener.handleMutationResult(ResultsMother.aClassResult(mutant, DetectionStatus.SURVIVED));
        listener.runEnd();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Builds a FeatureSetting named "github" with ACTIVATE status and one key holding a single
     * value.
     */
    private FeatureSetting feature(String key, String value) {

        Map<String, List<String>> values = new HashMap<>();
        values.put(key, Collections.singletonList(value));

        return new FeatureSetting("github", ToggleStatus.ACTIVATE,values);
    }

    private void createRepo(Path dir) throws Exception {
        // JGit initialises a real repository so the factory has a Git root to find by stepping up
        // from the working directory.
        Git.init().setDirectory(dir.toFile()).call();
        TestLicence.installLicence(dir);
    }

    private ListenerArguments args(Path srcDir, ByteArrayOutputStream out) {
        ReportOptions data = new ReportOptions();
        // The source directory list holds only srcDir, so the locator searches that tree for
        // Foo.java.
        data.setReportDir("");
        data.setSourceDirs(Arrays.asList(srcDir));

        // The lambda ignores the requested name and wraps the same stream each time; the other
        // arguments are placeholders from notUsed, plus 0L and false.
        return new ListenerArguments(
                s -> new OutputStreamWriter(out),
                notUsed(),
                notUsed(),
                notUsed(),
                0L, false, data);
    }

    private void createFile(Path path) throws Exception {
        // Parent directories are created first because Files.createFile fails when the parent does
        // not exist.
        Files.createDirectories(path.getParent());
        Files.createFile(path);
    }

}
