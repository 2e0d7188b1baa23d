package com.sylador.pitest.gradle.github;

import com.sylador.pitest.github.FakeGithub;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.patchRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static org.assertj.core.api.Assertions.assertThat;

class PitestGithubPluginTest {

    @TempDir
    Path dir;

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

        GithubTask upload = (GithubTask) project.getTasks().getByName("pitest-github-upload");
        assertThat(project.getTasks().getByName("pitest-github")).isInstanceOf(GithubTask.class);
        assertThat(upload.getBaseUrl().get()).isEqualTo("https://api.github.com");
        assertThat(upload.getMutantEmoji().get()).isEqualTo(":zombie:");

        Files.writeString(dir.resolve("annotations.json"),
                "[{\"file\":\"src/main/java/Foo.java\",\"line\":3,\"title\":\"t\",\"message\":\"m\",\"annotation_level\":\"warning\"}]");
        GithubExtension ext = project.getExtensions().getByType(GithubExtension.class);
        ext.getBaseUrl().set(github.baseUrl());
        ext.getRepoName().set("octocat/Hello-World");
        ext.getPullRequestId().set(1);
        ext.getSha().set("FFAABB");
        ext.getRepoToken().set("token");
        ext.getPitestReportPaths().from(dir.toFile());

        upload.upload();

        github.verifyCheckRunCreatedContaining("\"head_sha\":\"FFAABB\"");
        github.wireMock().verify(patchRequestedFor(urlEqualTo("/repos/octocat/Hello-World/check-runs/4"))
                .withRequestBody(containing("src/main/java/Foo.java")));
        github.verifyCommentCreatedContainingText("No mutations were possible");
    }
}
