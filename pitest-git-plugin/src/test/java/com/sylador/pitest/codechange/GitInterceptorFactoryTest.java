/*
 * Tests GitInterceptorFactory end to end: plugin discovery, the feature description it publishes,
 * the licence gate, and how the interceptor filters mutants against a real JGit repository made in
 * a temporary directory. A static Licence mock is opened before each test and closed after it, so
 * the factory passes its licence check unless a test closes the mock first. The git tests each
 * follow the same order: init the repository, build the factory on a base directory, compile
 * fixture sources with FakeCompiler, turn the compiler's directories and the feature values into
 * InterceptorParameters, create the interceptor and intercept hand-built mutants.
 */
package com.sylador.pitest.codechange;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.pitest.mutationtest.LocationMother.aLocation;
import static org.pitest.mutationtest.LocationMother.aMutationId;
import static org.pitest.mutationtest.engine.MutationDetailsMother.aMutationDetail;

import com.sylador.TestLicence;
import com.sylador.pitest.Util;
import com.sylador.pitest.git.FakeCompiler;
import com.sylador.pitest.git.Scope;
import com.sylador.pitest.licence.Licence;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Arrays;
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
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.config.PluginServices;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.plugin.FeatureSetting;
import org.pitest.plugin.ToggleStatus;

class GitInterceptorFactoryTest {

    /**
     * Clock from TestLicence handed to every factory, so the licence check in each test runs
     * against the same fixed clock.
     */
    Clock clock = TestLicence.fixedLicenceExpires();

    MockedStatic<Licence> licences;

    @BeforeEach
    void licensed() {
        // Replaces the static Licence behaviour for the duration of one test; the returned mock
        // must be released afterwards or it leaks into later tests on the same thread.
        licences = TestLicence.behindTheCheck("GIT");
    }

    @AfterEach
    void release() {
        // closeOnDemand rather than close, because refusesUnsignedLicence already closes the mock
        // and a second plain close would fail.
        licences.closeOnDemand();
    }

    @Test
    void pluginIsDiscovered() {
        // Uses the context class loader, so the factory is found only if it is registered as a
        // tool classpath plugin on the test classpath.
        PluginServices plugins = PluginServices.makeForContextLoader();

        Optional<GitInterceptorFactory> actual = StreamSupport.stream(plugins.findToolClasspathPlugins().spliterator(), false)
                .filter(p -> p instanceof GitInterceptorFactory)
                .map(GitInterceptorFactory.class::cast)
                .findAny();
        assertThat(actual).isPresent();
    }

    @Test
    void isDisabledByDefault(@TempDir Path baseDir) {
        GitInterceptorFactory underTest = new GitInterceptorFactory(baseDir, clock);
        assertThat(underTest.provides().isOnByDefault()).isFalse();
    }

    @Test
    void descriptionMakesSense(@TempDir Path baseDir) {
        GitInterceptorFactory underTest = new GitInterceptorFactory(baseDir, clock);
        
        assertThat(underTest.provides().description())
            .contains("git");
    }

    @Test
    void describesItsParameters(@TempDir Path baseDir) {
        GitInterceptorFactory underTest = new GitInterceptorFactory(baseDir, clock);

        // containsExactly also fixes the order in which the parameters are published.
        assertThat(underTest.provides().params().stream().map(p -> p.name()))
            .containsExactly("from", "to", "scope", "maxSteps");
    }

    @Test
    void refusesUnsignedLicence(@TempDir Path baseDir) {
        // Closing the mock restores the real Licence code, so the licence installed on the next
        // line goes through the genuine signature check and creation fails inside checkSignature.
        licences.close();
        TestLicence.installLicence(baseDir);
        GitInterceptorFactory underTest = new GitInterceptorFactory(baseDir, clock);

        assertThatCode(() -> underTest.createInterceptor(params()))
            .hasStackTraceContaining("checkSignature");
    }

    @Test
    void doesNotFilterClassesWhenGitRepoNotDetected(@TempDir Path baseDir) {
        // No git init here, so the factory finds no repository and the interceptor is expected to
        // return all three mutants untouched.
        TestLicence.installLicence(baseDir);
        GitInterceptorFactory underTest = new GitInterceptorFactory(baseDir, clock);
        
        MutationInterceptor actual = underTest.createInterceptor(params());

        Collection<MutationDetails> mutants = aMutationDetail().build(3);
        assertThat(actual.intercept(mutants, Util.notUsed()))
                .containsAll(mutants);
    }

    @Test
    void filtersAtLineLevelWhenScopeIsLine(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        // An empty repository with no commits; Example.java is written afterwards, so it exists
        // only in the working tree and counts as a local change between HEAD and the working copy.
        Git.init()
            .setDirectory(baseDir.toFile())
            .call()
            .close();

        GitInterceptorFactory underTest = new GitInterceptorFactory(baseDir, clock);
                
        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        compiler.createSourceAndBinary("com/example/Example.java", 2);

        InterceptorParameters params = makeParams(compiler, "HEAD", "-local-", Scope.LINE);
        MutationInterceptor interceptor = underTest.createInterceptor(params);
        
        MutationDetails include = aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(ClassName.fromString("com.example.Example"))))
                .withFilename("Example.java")
                .withLineNumber(2)
                .build();
        
        MutationDetails wrongLine = aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(ClassName.fromString("com.example.Example"))))
                .withFilename("Example.java")
                .withLineNumber(3)
                .build();

        Collection<MutationDetails> actual = interceptor.intercept(Arrays.asList(include, wrongLine), Util.notUsed());

        assertThat(actual).containsExactly(include);
    }

    @Test
    void filtersAtClassLevelWhenScopeIsClass(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        
        Git git = Git.init()
            .setDirectory(baseDir.toFile())
            .call();

        GitInterceptorFactory underTest = new GitInterceptorFactory(baseDir, clock);
                
        FakeCompiler compiler = FakeCompiler.makeCompiler(baseDir);
        // NoMatch is committed before Example is created, so only Example differs between HEAD and
        // the working copy.
        compiler.createSourceAndBinary("com/example/NoMatch.java", 20);
        addAndCommitAll(git);
        git.close();

        compiler.createSourceAndBinary("com/example/Example.java", 2);
        InterceptorParameters params = makeParams(compiler, "HEAD", "-local-", Scope.CLASS);
        MutationInterceptor interceptor = underTest.createInterceptor(params);
        
        MutationDetails include = aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(ClassName.fromString("com.example.Example"))))
                .withFilename("Example.java")
                .withLineNumber(2)
                .build();

        MutationDetails lineNotChangedInCommit = aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(ClassName.fromString("com.example.Example"))))
                .withFilename("Example.java")
                .withLineNumber(3)
                .build();

        MutationDetails wrongClass = aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(ClassName.fromString("com.example.NoMatch"))))
                .withFilename("NoMatch.java")
                .withLineNumber(3)
                .build();

        Collection<MutationDetails> actual = interceptor.intercept(Arrays.asList(include, lineNotChangedInCommit, wrongClass), Util.notUsed());

        assertThat(actual).containsExactlyInAnyOrder(include, lineNotChangedInCommit);
    }

    @Test
    void maxDirectoryStepsParameterDefaultsToTwo(@TempDir Path baseDir) throws Exception {
        TestLicence.installLicence(baseDir);
        Git.init()
            .setDirectory(baseDir.toFile())
            .call()
            .close();

        // The factory works from two directory levels below the repository root, so it must search
        // upward to find the .git directory.
        Path submodule = baseDir.resolve("amodule/submodule");
        GitInterceptorFactory underTest = new GitInterceptorFactory(submodule, clock);

        FakeCompiler compiler = FakeCompiler.makeCompiler(submodule);
        compiler.createSourceAndBinary("com/example/Example.java", 2);

        // No maxSteps value is supplied, so this relies on the default search depth reaching the
        // root two levels up.
        InterceptorParameters params = makeParams(compiler, "HEAD", "-local-", Scope.LINE);
        MutationInterceptor interceptor = underTest.createInterceptor(params);
        
        MutationDetails include = aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(ClassName.fromString("com.example.Example"))))
                .withFilename("Example.java")
                .withLineNumber(2)
                .build();

        Collection<MutationDetails> actual = interceptor.intercept(Arrays.asList(include), Util.notUsed());

        assertThat(actual).containsExactly(include);
    }

    @Test
    void respectsDirectoryStepsParameter(@TempDir Path baseDir) throws Exception {
        Git.init()
            .setDirectory(baseDir.toFile())
            .call()
            .close();

        // Same layout as the previous test, but the licence is installed in the submodule
        // directory, the factory's own base.
        Path submodule = baseDir.resolve("amodule/submodule");
        TestLicence.installLicence(submodule);

        GitInterceptorFactory underTest = new GitInterceptorFactory(submodule, clock);

        FakeCompiler compiler = FakeCompiler.makeCompiler(submodule);

        Map<String, List<String>> values = makeParamValues("HEAD", "-local-", Scope.LINE);
        // Limits the upward search to one step, one short of the repository root, so the
        // interceptor is expected to behave as when no repository is found and let the mutant
        // through even though its file is not in git.
        values.put("maxSteps", Collections.singletonList("1"));
        InterceptorParameters params = makeParams(compiler, values);
        MutationInterceptor interceptor = underTest.createInterceptor(params);
        
        MutationDetails include = aMutationDetail()
                .withId(aMutationId().withLocation(aLocation().withClass(ClassName.fromString("com.example.NotInGit"))))
                .withFilename("NotInGit.java")            // not actually in git
                .build();

        Collection<MutationDetails> actual = interceptor.intercept(Arrays.asList(include), Util.notUsed());

        assertThat(actual).containsExactly(include);
    }


    private InterceptorParameters makeParams(FakeCompiler compiler, String from, String to, Scope scope) throws Exception {
        // Convenience overload for the common from, to and scope values without maxSteps.
        return makeParams(compiler, makeParamValues(from, to, scope));
    }

    private Map<String, List<String>> makeParamValues(String from, String to, Scope scope) {
        // Returns a mutable map, each value a one-element list, so callers can add further
        // parameters such as maxSteps before building the settings.
        Map<String, List<String>> values = new HashMap<>();
        values.put("from", Collections.singletonList(from));
        values.put("to", Collections.singletonList(to));
        values.put("scope", Collections.singletonList(scope.toString())); 
        return values;
    }

    private InterceptorParameters makeParams(FakeCompiler compiler, Map<String, List<String>> values) throws Exception {

        ReportOptions data = new ReportOptions();
        // toRealPath resolves symbolic links in the temporary directory and throws if the source
        // directory does not exist, which is why the helpers declare Exception.
        data.setSourceDirs(Collections.singletonList(compiler.srcDir().toRealPath()));
        data.setReportDir("");
        data.setClassPathElements(Collections.singletonList(compiler.binDir().toString()));
        // Only classes under com.example are targeted, matching the fixture sources FakeCompiler
        // writes.
        data.setTargetClasses(Collections.singletonList("com.example.*"));

        // Activates the GIT feature with the given values; the factory reads from, to, scope and
        // maxSteps from these settings.
        FeatureSetting settings = new FeatureSetting("GIT", ToggleStatus.ACTIVATE, values);

        return new InterceptorParameters(settings, data, null, null, null);
    }

    private InterceptorParameters params() {
        ReportOptions data = new ReportOptions();
        data.setSourceDirs(Collections.emptyList());
        data.setReportDir("");
        data.setCodePaths(Collections.emptyList());

        // Minimal parameters for tests that never get as far as reading feature values: the
        // FeatureSetting is null and there are no source directories or code paths.
        return new InterceptorParameters(null, data, null, null, null);
    }

    private RevCommit addAndCommitAll(Git git) throws GitAPIException {
        // Stages every file under the repository root, both sources and compiled classes, so the
        // commit captures the whole current tree.
        git.add().addFilepattern(".").call();
        return git.commit().setMessage("msg").call();

    }

}
