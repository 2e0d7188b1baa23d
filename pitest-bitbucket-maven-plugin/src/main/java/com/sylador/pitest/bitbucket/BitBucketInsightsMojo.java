package com.sylador.pitest.bitbucket;

import com.sylador.pitest.aggregate.JsonAggregator;
import com.sylador.pitest.summary.json.MutationsDocument;
import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.bitbucket.api.BasicBitBucketAuth;
import com.sylador.pitest.bitbucket.api.BearerAuth;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.bitbucket.codeinsights.api.CodeInsightsApi;
import com.sylador.pitest.bitbucket.codeinsights.api.CodeInsightsUploader;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.Set;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;
import org.jetbrains.annotations.NotNull;

/**
 * Base for goals that publish combined mutation results as one Code Insights report on a commit.
 * Subclasses supply the workspace or project, the API url and the connection.
 */
public abstract class BitBucketInsightsMojo extends AbstractAggregationMojo {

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
     * If set to true the value supplied in the token parameter will be interpreted as an app
     * password, otherwise it will be interpreted as a bearer token, and the user param will be
     * ignored
     */
    @Parameter(property = "bitbucket.useAppPassword", defaultValue = "false")
    private boolean useAppPassword;

    /**
     * Whether to include links in code insights annotations
     */
    @Parameter(property = "bitbucket.includeLinks", defaultValue = "true")
    private boolean includeLinks;

    /**
     * Commit hash to attach annotations to
     */
    @Parameter(required = true, property = "bitbucket.commit", defaultValue = "${env.BITBUCKET_COMMIT}")
    private String commit;

    /**
     * Insights identifier. This allows for multiple reports.
     */
    @Parameter(required = true, property = "bitbucket.insightsKey", defaultValue = "com.arcmutate")
    private String insightsKey;

    /**
     * Insights title. Is shown in the bitbucket UI
     */
    @Parameter(required = true, property = "bitbucket.insightsTitle", defaultValue = "Arcmutate Mutation Analysis")
    private String insightsTitle;

    private final CodeInsightsUploader bitbucket;

    public BitBucketInsightsMojo(FileSystem fs, CodeInsightsUploader bitbucket) {
        super(fs);
        this.bitbucket = bitbucket;
    }


    @Override
    public void execute() throws MojoExecutionException {

        // Every failure, including the missing-user check, is rethrown as MojoExecutionException
        // so Maven reports a failed goal.
        try {

            final String workspaceOrProject = workspaceOrProject();
            final String url = apiUrl();
            // Credentials are built before anything is logged or read, so a missing user fails the
            // goal before any report files are searched.
            final BitBucketCredentials credentials = pickAuthentication(workspaceOrProject, url);

            getLog().info("Running for PR" + pr + " for " + workspaceOrProject + "/" + repo + " against " + url);

            JsonAggregator aggregator = new JsonAggregator();

            // The search is given the "pit-reports" name, while BitBucketMojo uses the no-argument
            // form.
            Set<Path> jsonFiles = findSimplifiedJsonFiles( "pit-reports");

            // All found documents are merged so that one report is uploaded, not one per file.
            MutationsDocument doc = aggregator.findAndCombineMutationDocuments(jsonFiles);

            // The connection is made only after merging succeeds. insightsTitle is the report name
            // shown in BitBucket.
            bitbucket.execute(connect(credentials, includeLinks()), insightsTitle, doc);

        } catch (Exception e) {
            throw new MojoExecutionException("Error uploading to bitbucket", e);
        }
    }

    @NotNull
    private BitBucketCredentials pickAuthentication(String workspaceOrProject, String url) {
        // The app password path sends user plus token as basic auth. Otherwise the token is sent
        // as a bearer token and user is ignored, even when set.
        if ( useAppPassword ) {
            // Basic auth cannot proceed without a user, so a null user stops the goal here.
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

    protected abstract CodeInsightsApi connect(BitBucketCredentials credentials, boolean includeLinks);

    protected String defaultMutantEmoji() {
        return ":imp:";
    }

    protected String defaultKilledEmoji() {
        return ":100:";
    }

    protected boolean includeLinks() {
        return includeLinks;
    }

    /**
     * Read by subclasses' connect to choose the commit that the report is attached to.
     */
    protected String commit() {
        return commit;
    }

    /**
     * The key lets several reports sit on one commit, so different keys keep reports apart.
     */
    protected String insightsKey() {
        return insightsKey;
    }
}
