package com.sylador.pitest.gitlab.bitbucket;

import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.bitbucket.api.BasicBitBucketAuth;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.pr.GitProviderApi;
import com.sylador.pitest.pr.PRUploader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Shared upload flow for both BitBucket goals; subclasses supply the workspace or project, the API
 * URL and the API client.
 */
public abstract class BitBucketMojo extends AbstractAggregationMojo {

  /**
   * The Authorisation token to use for API requests to BitBucket (Cloud or Server).
   *
   * Note - If you are using BitBucket Cloud this must be a BitBucket APP Password.  For BitBucket server, this must be
   * a Personal Access Token.  In both cases, the token needs permission to read/write PR Comments.
   */
  @Parameter(required = true, property="bitbucket.token", defaultValue = "${env.REPO_TOKEN}")
  private String token;

  /**
   * The Authorisation user to use for API requests to BitBucket (Cloud or Server).
   *
   * Note - If you are using BitBucket Cloud this must be the username of the user that will publish the PR comments.
   * For BitBucket server any random vocabulary word (e.g. pitest-bitbucket) will suffice.
   */
  @Parameter(required = true, property="bitbucket.user", defaultValue = "${env.REPO_USER}")
  private String user;

  /**
   * The repo for the PR we want to comment upon.
   */
  @Parameter(required = true, property="bitbucket.repo", defaultValue = "${env.BITBUCKET_REPO_SLUG}")
  private String repo;

  /**
   * The PR we want to comment upon.
   */
  @Parameter(required = true, property="bitbucket.pr", defaultValue = "${env.BITBUCKET_PR_ID}")
  private Integer pr;

  /**
   * Should all previous summary comments on the PR be deleted before adding a new one?
   */
  @Parameter(property="bitbucket.deleteOldSummaries", defaultValue = "false")
  private boolean deleteOldSummaries;

  private final PRUploader bitbucket;
  private final SummaryAggregator summary;

  public BitBucketMojo(FileSystem fs, PRUploader bitbucket) {
    super(fs);
    this.bitbucket = bitbucket;
    summary = new SummaryAggregator();
  }

  /**
   * Any failure, from building credentials through the upload, is rethrown as
   * MojoExecutionException so the build fails with the cause attached.
   */
  public void execute() throws MojoExecutionException {
    try {
      String workspaceOrProject = workspaceOrProject();
      String url = apiUrl();
      BitBucketCredentials credentials =
          new BitBucketCredentials(new BasicBitBucketAuth(user, token), workspaceOrProject, repo, pr, url);

      // Only PR, location and URL are logged; the token and user stay out of the log.
      getLog()
          .info("Running for PR" + pr + " for " + workspaceOrProject + "/" + repo + " against " + url);

      // Java evaluates arguments left to right, so the connection is made before results are read;
      // a connection failure skips building annotations and summary.
      bitbucket.execute(connect(credentials), annotations(), makeSummary(), deleteOldSummaries);

    } catch (Exception e) {
      throw new MojoExecutionException("Error uploading to bitbucket", e);
    }
  }

  protected abstract String workspaceOrProject();
  protected abstract String apiUrl();

  protected abstract GitProviderApi connect(BitBucketCredentials credentials);

  /**
   * Protected hooks a subclass may override to change the default emojis.
   */
  protected String defaultMutantEmoji() {
    return ":imp:";
  }

  protected String defaultKilledEmoji() {
    return ":100:";
  }

  private String makeSummary() {
    // When summaries are disabled the uploader gets an empty string, never null.
    if (summaryConfig().isEnabled()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      summary.createSummaryFromResults(simpleJson(), summaryConfig(), new OutputStreamWriter(bos, StandardCharsets.UTF_8));
      // Decoded with the same UTF-8 charset used to write it, so non-ASCII text survives.
      return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    return "";
  }
}
