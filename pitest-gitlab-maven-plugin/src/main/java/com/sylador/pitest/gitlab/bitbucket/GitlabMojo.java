/*
 * A Maven aggregator goal that sends mutation-testing results to a GitLab merge request. Its four
 * required parameters default to CI environment variables and are combined into one
 * GitlabCredentials value. execute passes that value to the uploader, together with the inherited
 * annotations and a summary text. The summary is built only when the inherited summary config is
 * enabled.
 */
package com.sylador.pitest.gitlab.bitbucket;

import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.gitlab.GitlabCredentials;
import com.sylador.pitest.gitlab.GitlabUploader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

@Mojo(
    name = "gitlab",
    defaultPhase = LifecyclePhase.VERIFY,
    aggregator = true,
    threadSafe = true,
    requiresDependencyResolution = ResolutionScope.NONE)
public class GitlabMojo extends AbstractAggregationMojo {

  @Parameter(
      required = true,
      property = "repoToken",
      defaultValue = "${env.REPO_TOKEN}")
  private String repoToken;

  @Parameter(
      required = true,
      property = "projectId",
      defaultValue = "${env.CI_PROJECT_ID}")
  private String projectId;

  @Parameter(
      required = true,
      property = "mergeRequestIID",
      defaultValue = "${env.CI_MERGE_REQUEST_IID}")
  private Integer mergeRequest;

  @Parameter(
      required = true,
      property = "gitlabUrl",
      defaultValue = "${env.CI_SERVER_URL}")
  private String gitlabUrl;

  private final GitlabUploader gitlab;
  private final SummaryAggregator summary;

  /**
   * Uses the platform default file system and a new uploader. The two-argument constructor lets
   * callers supply both instead.
   */
  public GitlabMojo() {
    this(FileSystems.getDefault(), new GitlabUploader());
  }

  public GitlabMojo(FileSystem fs, GitlabUploader gitlab) {
    super(fs);
    this.gitlab = gitlab;
    // The aggregator is always created here, never injected, so it is the same for either
    // constructor.
    this.summary = new SummaryAggregator();
  }

  /**
   * Any exception from building credentials, gathering annotations, rendering the summary or
   * uploading becomes one MojoExecutionException, which carries the original as its cause.
   */
  public void execute() throws MojoExecutionException {
    try {
      GitlabCredentials credentials = new GitlabCredentials(projectId, repoToken, mergeRequest, gitlabUrl);

      gitlab.execute(credentials, annotations(), makeSummary());
    } catch (Exception e) {
      throw new MojoExecutionException("Error uploading to gitlab", e);
    }
  }
  
  /**
   * These GitLab emoji shortcodes replace the inherited defaults for mutant and killed markers.
   */
  @Override
  protected String defaultMutantEmoji() {
      return ":imp:";
  }

  @Override
  protected String defaultKilledEmoji() {
      return ":100:";
  }

  /**
   * A disabled summary sends an empty string, not null. Otherwise the text is written to memory as
   * UTF-8 and decoded with the same charset.
   */
  private String makeSummary() {
    if (!summaryConfig().isEnabled()) {
      return "";
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    summary.createSummaryFromResults(
        simpleJson(), summaryConfig(), new OutputStreamWriter(bos, StandardCharsets.UTF_8));
    return new String(bos.toByteArray(), StandardCharsets.UTF_8);
  }
}
