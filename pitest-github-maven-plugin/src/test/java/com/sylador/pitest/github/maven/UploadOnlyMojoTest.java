/*
 * Tests UploadOnlyMojo, which uploads results already gathered in target/pit-reports-ci:
 * annotations.json, the pull request details in github-pr.json, and summary.md. Everything is on
 * an in-memory Unix Jimfs, and the uploader is mocked. Token and repository are fixed by an
 * anonymous subclass.
 */
package com.sylador.pitest.github.maven;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;
import com.sylador.pitest.github.GithubUploader;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

class UploadOnlyMojoTest {

    FileSystem fs = Jimfs.newFileSystem(Configuration.unix());
    GithubUploader uploader = mock(GithubUploader.class);
    /**
     * A relative path, so it resolves against the Jimfs working directory.
     */
    Path ci = fs.getPath("target", "pit-reports-ci");

    @Test
    void uploadsAggregatedAnnotationsAndSummaryToThePullRequest() throws Exception {
        Files.createDirectories(ci);
        Files.writeString(ci.resolve("annotations.json"), "[{\"file\":\"A.java\",\"line\":3,\"annotation_level\":\"warning\"}]");
        Files.writeString(ci.resolve("github-pr.json"), "{\"pull_request\":{\"number\":7,\"head\":{\"sha\":\"FF\"}}}");
        // This text is expected to reach the uploader unchanged.
        Files.writeString(ci.resolve("summary.md"), "a summary");

        underTest().execute();

        // PR 7 and sha FF come from github-pr.json, not from an event payload.
        verify(uploader).execute(any(),
                argThat(p -> p.prNumber() == 7 && p.sha().equals("FF")),
                argThat(a -> a.size() == 1 && a.get(0).getFile().equals("A.java")),
                eq("a summary"), eq(false));
    }

    @Test
    void refusesWithoutPullRequestDetails() throws Exception {
        Files.createDirectories(ci);
        Files.writeString(ci.resolve("annotations.json"), "[]");

        // Without github-pr.json the mojo must throw, with a message naming the missing file.
        assertThatThrownBy(() -> underTest().execute())
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("github-pr.json");
    }

    /**
     * The fixed token and repository replace whatever the mojo would otherwise read.
     */
    private UploadOnlyMojo underTest() {
        return new UploadOnlyMojo(fs, uploader) {
            @Override
            protected String token() {
                return "token";
            }

            @Override
            protected String githubRepo() {
                return "octocat/hello";
            }
        };
    }
}
