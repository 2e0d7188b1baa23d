/*
 * Shared base for the goals that post PIT results to a BitBucket pull request, leaving the
 * instance-specific parts to subclasses. execute asks the subclass for the workspace or project
 * and the API url, and builds credentials from them. It then passes the subclass's connection, the
 * inherited annotations, a markdown summary and the deleteOldSummaries flag to the PRUploader. Any
 * exception along the way, including a missing user for app-password auth, is wrapped in a
 * MojoExecutionException so the build fails.
 */
package com.sylador.pitest.bitbucket;

import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.bitbucket.api.BasicBitBucketAuth;
import com.sylador.pitest.bitbucket.api.BearerAuth;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.pr.GitProviderApi;
import com.sylador.pitest.pr.PRUploader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;
import org.jetbrains.annotations.NotNull;

public abstract class BitBucketMojo extends AbstractAggregationMojo {

    /**
     * Token / app password for BitBucket authentication
     */
    @Parameter(required = true, property = "bitbucket.token", defaultValue = "${env.REPO_TOKEN}")
    private String token;

    /**
     * BitBucket username for authentication via app password
     */
    @Parameter(property = "bitbucket.user", defaultValue = "${env.REPO_USER}")
    private String user;

    /**
     * BitBucket repo
     */
    @Parameter(required = true, property = "bitbucket.repo", defaultValue = "${env.BITBUCKET_REPO_SLUG}")
    private String repo;

    /**
     * Pull request ID
     */
    @Parameter(required = true, property = "bitbucket.pr", defaultValue = "${env.BITBUCKET_PR_ID}")
    private Integer pr;

    /**
     * Delete old pit summary comments from the pull request
     */
    @Parameter(property = "bitbucket.deleteOldSummaries", defaultValue = "false")
    private boolean deleteOldSummaries;

    /**
     * If set to true the value supplied in the token parameter will be interpreted as an app
     * password, otherwise it will be interpreted as a bearer token, and the user param will be
     * ignored
     */
    @Parameter(property = "bitbucket.useAppPassword", defaultValue = "false")
    private boolean useAppPassword;

    /**
     * The uploader is chosen by the subclass constructor; the summary aggregator is created here,
     * one per mojo instance.
     */
    private final PRUploader bitbucket;
    private final SummaryAggregator summary;

    public BitBucketMojo(FileSystem fs, PRUploader bitbucket) {
        super(fs);
        this.bitbucket = bitbucket;
        this.summary = new SummaryAggregator();
    }

    @Override
    public void execute() throws MojoExecutionException {

        // Credential checks, the subclass connect and the upload all run inside this try, so any
        // failure surfaces as a single MojoExecutionException with the original cause attached.
        try {

            final String workspaceOrProject = workspaceOrProject();
            final String url = apiUrl();
            final BitBucketCredentials credentials = pickAuthentication(workspaceOrProject, url);

            getLog().info("Running for PR" + pr + " for " + workspaceOrProject + "/" + repo + " against " + url);

            // Java evaluates the arguments left to right, so connect runs before annotations() and
            // makeSummary(); a failing connect stops the run before either of them is called.
            bitbucket.execute(connect(credentials),
                    annotations(),
                    makeSummary(),
                    deleteOldSummaries);

        } catch (Exception e) {
            throw new MojoExecutionException("Error uploading to bitbucket", e);
        }
    }

    @NotNull
    private BitBucketCredentials pickAuthentication(String workspaceOrProject, String url) {
        // App-password mode uses basic auth with user and token and needs user to be non-null.
        // Otherwise the token is sent as a bearer token and user is ignored even if it is set.
        if ( useAppPassword ) {
            if ( user == null ) {
                throw new IllegalStateException("bitbucket.user parameter must be supplied when using basic auth and app password");
            }
            return new BitBucketCredentials(
                new BasicBitBucketAuth(user, token),
                workspaceOrProject,
                repo,
                pr,
                url
            );
        }
        else {
            return new BitBucketCredentials(
                    new BearerAuth(token),
                    workspaceOrProject,
                    repo,
                    pr,
                    url
            );
        }
    }

    /**
     * Specify the workspace or project for the BitBucket instance
     * @return workspace or project
     */
    protected abstract String workspaceOrProject();

    /**
     * Specify the BitBucket url to connect to
     * @return bitbucket url
     */
    protected abstract String apiUrl();

    protected abstract GitProviderApi connect(BitBucketCredentials credentials);

    protected String defaultMutantEmoji() {
        return ":imp:";
    }

    protected String defaultKilledEmoji() {
        return ":100:";
    }

    private String makeSummary() {
        // With summaries disabled the uploader receives an empty string, not null.
        if ( !summaryConfig().isEnabled() ) {
            return "";
        }
        // The summary is written into an in-memory buffer and decoded as UTF-8, matching the
        // writer's charset, so non-ASCII text comes back unchanged.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        summary.createSummary(findSimplifiedJsonFiles(), summaryConfig(), new OutputStreamWriter(bos, StandardCharsets.UTF_8));
        return bos.toString(StandardCharsets.UTF_8);
    }
}
