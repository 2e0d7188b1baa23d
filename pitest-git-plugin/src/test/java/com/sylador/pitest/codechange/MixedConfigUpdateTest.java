/*
 * Tests MixedConfigUpdate, which is tied to the git_mixed feature and is off by default with a
 * fixed description. Its updateConfig turns off failing when there are no mutations. It also adds
 * a test source directory for each main one, swapping src/main for src/test, but only when that
 * directory exists on disk. Every updateConfig call here receives a null FeatureSetting.
 */
package com.sylador.pitest.codechange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.plugin.FeatureSetting;

import static java.util.Arrays.asList;
import static org.assertj.core.api.Assertions.assertThat;

class MixedConfigUpdateTest {

    MixedConfigUpdate underTest = new MixedConfigUpdate();

    @Test
    void isAttachedToGitMixedFeature() {
        assertThat(underTest.provides().name()).isEqualTo("git_mixed");
    }

    @Test
    void isOffByDefault() {
        assertThat(underTest.provides().isOnByDefault()).isEqualTo(false);
    }

    @Test
    void hasMeaningfulDescription() {
        assertThat(underTest.provides().description()).isEqualTo("Limit mutation by git commit for tests and code");
    }

    @Test
    void disablesFailWhenNoMutations() {
        final ReportOptions data = new ReportOptions();
        data.setSourceDirs(Collections.emptyList());
        data.setFailWhenNoMutations(true);

        underTest.updateConfig(unused(), data);

        // The option is switched off even when it was explicitly set to true.
        assertThat(data.shouldFailWhenNoMutations()).isFalse();
    }

    @Test
    void addsTestMirroringMainWhenPresent(@TempDir Path tmp) throws IOException {
        // a parent path that also holds src/main: only the last src/main segment is swapped
        final Path dir = tmp.resolve("src").resolve("maintained");
        final ReportOptions data = new ReportOptions();
        final Path main = dir.resolve("src").resolve("main").resolve("kotlin");
        final Path mainJava = dir.resolve("src").resolve("main").resolve("java");
        final Path test = dir.resolve("src").resolve("test").resolve("kotlin");
        final Path javaTest = dir.resolve("src").resolve("test").resolve("java");
        // Only the test directories are created; the main ones never exist on disk, yet they are
        // still kept.
        Files.createDirectories(test);
        Files.createDirectories(javaTest);

        data.setSourceDirs(asList(main, mainJava));

        underTest.updateConfig(unused(), data);

        // Both main dirs stay, and each gains its existing test counterpart; the src/maintained
        // parent is left unchanged.
        assertThat(data.getSourcePaths()).containsExactlyInAnyOrder(main, mainJava, test, javaTest);
    }

    @Test
    void doesNotAddTestDirWhenNotPresent(@TempDir Path dir) {
        final ReportOptions data = new ReportOptions();
        final Path main = dir.resolve("src").resolve("main").resolve("kotlin");

        // No src/test counterpart is created on disk, so nothing is added to the source paths.
        data.setSourceDirs(asList(main));

        underTest.updateConfig(unused(), data);

        assertThat(data.getSourcePaths()).containsExactly(main);
    }

    /**
     * Supplies the null FeatureSetting passed to each updateConfig call.
     */
    FeatureSetting unused()  {
       return null;
    }

}
