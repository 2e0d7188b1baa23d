/*
 * Runs as the Maven goal "updatePR" and can run without a project. It reuses GithubMojo's
 * credentials and uploader but skips aggregation. Instead it reads files that an earlier run left
 * under target/pit-reports-ci: annotations.json, github-pr.json and an optional summary.md. It
 * then uploads them in one call.
 */
package com.sylador.pitest.github.maven;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.github.GithubCredentials;
import com.sylador.pitest.github.GithubPayload;
import com.sylador.pitest.github.GithubUploader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(
        name = "updatePR",
        requiresProject = false,
        defaultPhase = LifecyclePhase.VERIFY,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.NONE)
public class UploadOnlyMojo extends GithubMojo {
    // Constructor required by maven.
    @SuppressWarnings("unused")
    public UploadOnlyMojo() {
        super();
    }

    public UploadOnlyMojo(FileSystem fs, GithubUploader github) {
        super(fs, github);
    }

    @Override
    public void execute() throws MojoExecutionException {

        try {
            GithubCredentials credentials = makeCredentials();
            // Relative path, resolved against the injected file system's working directory.
            Path target = fs.getPath("target", "pit-reports-ci");

            // Annotations are read in full before any upload call is made.
            List<SourceAnnotation> annotations =
                    toAnnotations(target.resolve("annotations.json")).collect(Collectors.toList());

            // deleteOldSummaries is the inherited parameter, so its property and default match the
            // github goal.
            github().execute(credentials, findPayload(target), annotations, summary(target), deleteOldSummaries);
        } catch (IOException e) {
            throw new MojoExecutionException("Error uploading to github", e);
        }
    }

    private String summary(Path target) throws IOException {
        Path summary = target.resolve("summary.md");
        // A missing summary file sends an empty summary, the same value GithubMojo uses when
        // summaries are disabled.
        if (!Files.exists(summary)) {
            return "";
        }
        // aggregate writes summary.md in UTF-8.
        return new String(Files.readAllBytes(summary), StandardCharsets.UTF_8);
    }

    private GithubPayload findPayload(Path target) throws IOException {
        Path prJson = target.resolve("github-pr.json");
        // Checked up front so the error names the expected file instead of surfacing as a generic
        // IOException.
        if (!Files.exists(prJson)) {
            throw new IllegalStateException(
                    "Could not find " + prJson + " check artifact files have been correctly extracted.");
        }
        // An empty Optional from parsing becomes an IllegalStateException, which execute does not
        // wrap.
        try (InputStream is = Files.newInputStream(target.resolve("github-pr.json"))) {
            return GithubPayload.fromEventJson(is)
                    .orElseThrow(
                            () ->
                                    new IllegalStateException(
                                            "Could not find pull request details in gtihub-pr json file"));
        }
    }
}
