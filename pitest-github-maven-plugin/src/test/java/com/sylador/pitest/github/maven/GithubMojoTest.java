/*
 * Tests that GithubMojo reads the pull request from an event payload and the annotations from each
 * module's report directory, then hands both to the uploader. Files live in an in-memory Unix
 * Jimfs and the uploader is a Mockito mock. An anonymous subclass supplies the session, payload
 * path and token.
 */
package com.sylador.pitest.github.maven;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;
import com.sylador.pitest.github.GithubUploader;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class GithubMojoTest {

    FileSystem fs = Jimfs.newFileSystem(Configuration.unix());
    GithubUploader uploader = mock(GithubUploader.class);

    @Test
    void uploadsEachModulesAnnotationsForTheEventsPullRequest() throws Exception {
        // The reports directory sits under the module's build directory, as target/pit-reports.
        Path reports = Files.createDirectories(fs.getPath("/proj/module/target/pit-reports"));
        Files.writeString(reports.resolve("annotations.json"), "[{\"file\":\"A.java\",\"line\":3,\"annotation_level\":\"warning\"}]");
        // The payload carries the pull request number and head sha in the shape of a pull_request
        // event.
        Files.writeString(fs.getPath("/event.json"), "{\"pull_request\":{\"number\":7,\"head\":{\"sha\":\"FF\"}}}");
        MavenProject module = new MavenProject();
        module.getBuild().setDirectory("/proj/module/target");
        // Deep stubs let the chained getProjectDependencyGraph().getSortedProjects() call be
        // stubbed in one step.
        MavenSession session = mock(MavenSession.class, RETURNS_DEEP_STUBS);
        when(session.getProjectDependencyGraph().getSortedProjects()).thenReturn(List.of(module));

        new GithubMojo(fs, uploader) {
            @Override
            protected MavenSession session() {
                return session;
            }

            @Override
            protected String payloadPath() {
                return "/event.json";
            }

            @Override
            protected String token() {
                return "token";
            }
        }.execute();

        // The uploader must get PR 7 at sha FF, the one annotation, an empty summary and false.
        verify(uploader).execute(any(),
                argThat(p -> p.prNumber() == 7 && p.sha().equals("FF")),
                argThat(a -> a.size() == 1 && a.get(0).getFile().equals("A.java")),
                eq(""), eq(false));
    }
}
