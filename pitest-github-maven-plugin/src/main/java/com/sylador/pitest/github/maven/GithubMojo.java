/*
 * Uploads mutation-testing results to GitHub as the Maven goal "github", running once for the
 * whole build. execute first builds credentials, using a GitHub App when both an app id and key
 * path are set and a token otherwise. It then reads pull request details from the event payload
 * file and gathers annotations from the superclass. It renders a markdown summary and hands all of
 * these to GithubUploader. Settings default to GitHub Actions environment variables, and the
 * protected accessors let subclasses reuse or override each input.
 */
package com.sylador.pitest.github.maven;

import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.github.AppAuth;
import com.sylador.pitest.github.GithubAuth;
import com.sylador.pitest.github.GithubCredentials;
import com.sylador.pitest.github.GithubPayload;
import com.sylador.pitest.github.GithubUploader;
import com.sylador.pitest.github.TokenAuth;
import com.sylador.pitest.util.CoverageIgnore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(
        name = "github",
        defaultPhase = LifecyclePhase.VERIFY,
        aggregator = true,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.NONE)
public class GithubMojo extends AbstractAggregationMojo {

    /**
     * Used only when appId or appKeyPath is missing; see pickAuth.
     */
    @Parameter(property = "repoToken", defaultValue = "${env.REPO_TOKEN}")
    private String repoToken;

    @Parameter(property = "appId", defaultValue = "${env.GITHUB_APP_ID}")
    private String appId;

    /**
     * Private key file for App authentication; it counts only when appId is also set.
     */
    @Parameter(property = "appKeyPath", defaultValue = "${env.GITHUB_APP_KEY_PATH}")
    private File appKeyPath;

    @Parameter(
            required = true,
            property = "githubRepository",
            defaultValue = "${env.GITHUB_REPOSITORY}")
    private String githubRepository;

    /**
     * Path to the event JSON file, resolved through the injected file system, so a relative path
     * depends on its working directory.
     */
    @Parameter(
            required = true,
            property = "githubEventPath",
            defaultValue = "${env.GITHUB_EVENT_PATH}")
    private String githubEventPath;

    @Parameter(required = true, property = "githubUrl", defaultValue = "${env.GITHUB_API_URL}")
    private String githubUrl;

    /**
     * Passed through unchanged to GithubUploader.execute.
     */
    @Parameter(property = "deleteOldSummaries", defaultValue = "false")
    protected boolean deleteOldSummaries;

    private final GithubUploader github;

    private final SummaryAggregator summary;

    // Constructor required by maven.
    @SuppressWarnings("unused")
    public GithubMojo() {
        this(FileSystems.getDefault(), new GithubUploader());
    }

    /**
     * Lets callers inject the file system and uploader; the file system is held by the superclass
     * and later read as this.fs.
     */
    public GithubMojo(FileSystem fs, GithubUploader github) {
        super(fs);
        this.github = github;
        this.summary = new SummaryAggregator();
    }

    @Override
    public void execute() throws MojoExecutionException {
        try {

            // Credentials are built before anything else, so a missing token or key fails before
            // the payload file is opened.
            GithubCredentials credentials = makeCredentials();

            // Arguments are evaluated left to right: the payload is parsed, then annotations are
            // collected, then the summary is rendered, all before the upload starts.
            this.github.execute(
                    credentials,
                    parsePayload(),
                    annotations(),
                    makeSummary(),
                    deleteOldSummaries);

        } catch (IOException e) {
            // Only IOException is wrapped; the IllegalStateException from pickAuth or parsePayload
            // propagates unchanged.
            throw new MojoExecutionException("Error uploading to github", e);
        }
    }

    @Override
    protected String defaultMutantEmoji() {
        return ":zombie:";
    }

    @Override
    protected String defaultKilledEmoji() {
        return ":100:";
    }

    protected GithubCredentials makeCredentials() throws IOException {
        GithubAuth auth = pickAuth();
        return new GithubCredentials(auth, githubRepo(), githubUrl);
    }

    private GithubAuth pickAuth() {
        // App auth wins when both parts are present; for example, appId set without a key path but
        // with a token falls through to TokenAuth.
        if (appId() != null && appKeyPath() != null) {
            return new AppAuth(appId(), appKeyPath().toPath());
        } else if (token() != null) {
            return new TokenAuth(token());
        } else {
            throw new IllegalStateException(
                    "Please supply either an appId and private key, or a github token");
        }
    }

    protected GithubPayload parsePayload() throws IOException {
        try (InputStream is = Files.newInputStream(this.fs.getPath(payloadPath()))) {
            // An empty Optional means the event JSON held no pull request details, which is
            // treated as a configuration error.
            return GithubPayload.fromEventJson(is)
                    .orElseThrow(
                            () ->
                                    new IllegalStateException(
                                            "Could not find pull request details in github payload at "
                                                    + payloadPath()));
        }
    }

    @CoverageIgnore
    protected String githubRepo() {
        return this.githubRepository;
    }

    @CoverageIgnore
    protected String payloadPath() {
        return this.githubEventPath;
    }

    @CoverageIgnore
    protected String token() {
        return this.repoToken;
    }

    @CoverageIgnore
    protected String appId() {
        return this.appId;
    }

    @CoverageIgnore
    protected File appKeyPath() {
        return this.appKeyPath;
    }

    /**
     * Package-private so UploadOnlyMojo can reach the private uploader field.
     */
    GithubUploader github() {
        return this.github;
    }

    private String makeSummary() {
        // A disabled summary becomes an empty string rather than null.
        if (!summaryConfig().isEnabled()) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.summary.createSummaryFromResults(
                simpleJson(), summaryConfig(), new OutputStreamWriter(bos, StandardCharsets.UTF_8));
        // Decoded with UTF-8, matching the encoding of the writer that filled the buffer.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
