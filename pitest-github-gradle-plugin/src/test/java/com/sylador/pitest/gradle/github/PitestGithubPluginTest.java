/*
 * Tests the Gradle plug-in against FakeGithub, which is started before and stopped after each
 * test. Projects are made with ProjectBuilder in a temporary directory and the plug-in is applied
 * by its id. The GithubExtension is then pointed at the fake server, and the upload task's upload
 * method is called directly. Finally the requests the fake received are checked.
 */
package com.sylador.pitest.gradle.github;

import com.sylador.pitest.github.FakeGithub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.ProjectConfigurationException;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.github.tomakehurst.wiremock.client.WireMock.matchingJsonPath;
import static com.github.tomakehurst.wiremock.client.WireMock.patchRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static org.assertj.core.api.Assertions.assertThat;

class PitestGithubPluginTest {

    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh fake.
     */
    FakeGithub github = new FakeGithub();

    @BeforeEach
    void start() {
        github.start();
    }

    @AfterEach
    void stop() {
        github.stop();
    }

    @Test
    void appliedByIdRegistersTasksThatUploadExistingReports() throws Exception {
        Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        project.getPluginManager().apply("com.sylador.pitest.github");

        // The cast lets upload be called without running Gradle's task graph.
        GithubTask upload = (GithubTask) project.getTasks().getByName("pitest-github-upload");
        assertThat(project.getTasks().getByName("pitest-github")).isInstanceOf(GithubTask.class);
        // These defaults are read before the extension is configured.
        assertThat(upload.getBaseUrl().get()).isEqualTo("https://api.github.com");
        assertThat(upload.getMutantEmoji().get()).isEqualTo(":zombie:");

        // A single warning annotation for one file is the only report input.
        Files.writeString(dir.resolve("annotations.json"),
                "[{\"file\":\"src/main/java/Foo.java\",\"line\":3,\"title\":\"t\",\"message\":\"m\",\"annotation_level\":\"warning\"}]");
        GithubExtension ext = project.getExtensions().getByType(GithubExtension.class);
        ext.getBaseUrl().set(github.baseUrl());
        ext.getRepoName().set("octocat/Hello-World");
        ext.getPullRequestId().set(1);
        ext.getSha().set("FFAABB");
        ext.getRepoToken().set("token");
        // The report path is the temp directory that holds annotations.json.
        ext.getPitestReportPaths().from(dir.toFile());

        upload.upload();

        // The check run must be created for the configured sha, then patched with the annotation's
        // file path.
        github.verifyCheckRunCreatedContaining("\"head_sha\":\"FFAABB\"");
        github.wireMock().verify(patchRequestedFor(urlEqualTo("/repos/octocat/Hello-World/check-runs/4"))
                .withRequestBody(containing("src/main/java/Foo.java")));
        // A pull request comment with this text is also expected.
        github.verifyCommentCreatedContainingText("No mutations were possible");
    }

    @Test
    void countsEachPitestTasksReportsOnceWhenRootAndSubprojectApplyPitest() throws Exception {
        // Root and subproject both apply java and pitest, the GitHub plug-in goes on the root
        // only, and no report paths are set, so the reports come from the pitest tasks' outputs.
        Project root = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        Project sub = ProjectBuilder.builder().withName("sub").withParent(root).build();
        for (Project project : List.of(root, sub)) {
            project.getPluginManager().apply("java");
            project.getPluginManager().apply("info.solidsoft.pitest");
            try {
                ((ProjectInternal) project).evaluate();
            } catch (ProjectConfigurationException expected) {
                // Without a Gradle installation ProjectBuilder can't make the version catalog accessors; the
                // project still counts as configured, so its tasks can be looked up as in a real build.
            }
        }
        root.getPluginManager().apply("com.sylador.pitest.github");

        // The sub's pitest output directory is where its report is written.
        Path reports = sub.getTasks().getByName("pitest").getOutputs().getFiles().getSingleFile().toPath();
        Files.createDirectories(reports);
        Files.writeString(reports.resolve("annotations.json"),
                "[{\"file\":\"src/main/java/Foo.java\",\"line\":3,\"title\":\"t\",\"message\":\"m\",\"annotation_level\":\"warning\"}]");
        GithubExtension ext = root.getExtensions().getByType(GithubExtension.class);
        ext.getBaseUrl().set(github.baseUrl());
        ext.getRepoName().set("octocat/Hello-World");
        ext.getPullRequestId().set(1);
        ext.getSha().set("FFAABB");
        ext.getRepoToken().set("token");

        ((GithubTask) root.getTasks().getByName("pitest-github-upload")).upload();

        // One annotation in the patch shows the sub's single report was read once.
        github.wireMock().verify(patchRequestedFor(urlEqualTo("/repos/octocat/Hello-World/check-runs/4"))
                .withRequestBody(matchingJsonPath("$.output.annotations.length()", equalTo("1"))));
    }
}
