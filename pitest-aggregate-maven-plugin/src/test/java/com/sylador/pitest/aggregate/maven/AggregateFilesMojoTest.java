/*
 * Runs AggregateFilesMojo on an in-memory Unix file system with a root project and one module. It
 * checks that the module's annotations and the pull request from a GitHub event file both end up
 * in the root's pit-reports-ci directory. The anonymous subclass overrides the project, session
 * and payload-path hooks, so the test needs no Maven runtime.
 */
package com.sylador.pitest.aggregate.maven;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;
import com.sylador.pitest.aggregate.AnnotationAggregator;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.github.GithubPayload;

import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class AggregateFilesMojoTest {

    /**
     * Jimfs keeps every file in memory, so the test never writes to the real disk.
     */
    FileSystem fs = Jimfs.newFileSystem(Configuration.unix());

    @Test
    void gathersModuleAnnotationsAndPullRequestIntoPitReportsCi() throws Exception {
        Path reports = Files.createDirectories(fs.getPath("/proj/module/target/pit-reports"));
        // Only the module has an annotations file, and the root's pit-reports directory is never
        // created.
        Files.writeString(reports.resolve("annotations.json"), "[{\"file\":\"A.java\",\"line\":3,\"annotation_level\":\"warning\"}]");
        // A minimal pull_request event with number 7 and a head sha, which the test later reads
        // back.
        Files.writeString(fs.getPath("/event.json"), "{\"pull_request\":{\"number\":7,\"head\":{\"sha\":\"FF\"}}}");
        MavenProject root = project("/proj/target");
        MavenSession session = mock(MavenSession.class, RETURNS_DEEP_STUBS);
        // Deep stubs let the chained graph call be stubbed in one line, and the root is listed
        // before the module.
        when(session.getProjectDependencyGraph().getSortedProjects()).thenReturn(List.of(root, project("/proj/module/target")));

        new AggregateFilesMojo(fs, new SummaryAggregator(), new AnnotationAggregator()) {
            @Override
            MavenProject project() {
                return root;
            }

            @Override
            protected MavenSession session() {
                return session;
            }

            @Override
            protected String payloadPath() {
                return "/event.json";
            }
        }.execute();

        Path out = fs.getPath("/proj/target/pit-reports-ci");
        assertThat(Files.readString(out.resolve("annotations.json"))).contains("\"file\":\"A.java\"");
        try (InputStream pr = Files.newInputStream(out.resolve("github-pr.json"))) {
            // Parsing the written file back checks that it holds PR 7, not just that the file
            // exists.
            assertThat(GithubPayload.fromEventJson(pr).get().prNumber()).isEqualTo(7);
        }
    }

    private MavenProject project(String buildDir) {
        MavenProject project = new MavenProject();
        // Only the build directory is set, because the report paths are resolved under it.
        project.getBuild().setDirectory(buildDir);
        return project;
    }
}
