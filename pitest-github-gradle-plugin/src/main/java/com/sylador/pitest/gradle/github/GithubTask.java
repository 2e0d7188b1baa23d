/*
 * A Gradle task that builds GitHub credentials and a commit and pull-request payload from its own
 * inputs, then passes them to the uploader in a single call, along with annotations and a summary.
 * Credentials prefer an app id plus key file over a token, and the task fails if neither is
 * configured. An IOException from the upload becomes a GradleException, so the build fails.
 */
package com.sylador.pitest.gradle.github;

import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.github.AppAuth;
import com.sylador.pitest.github.GithubAuth;
import com.sylador.pitest.github.GithubCredentials;
import com.sylador.pitest.github.GithubPayload;
import com.sylador.pitest.github.GithubUploader;
import com.sylador.pitest.github.TokenAuth;
import com.sylador.pitest.gradle.BaseTask;

import java.io.IOException;

import org.gradle.api.GradleException;
import org.gradle.api.file.RegularFile;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;

public abstract class GithubTask extends BaseTask {

  /**
   * The public constructor, which Gradle uses, creates a default uploader and aggregator; the
   * package-private one lets callers supply their own instances.
   */
  private final GithubUploader github;

  public GithubTask() {
    this(new GithubUploader(), new SummaryAggregator());
  }

  GithubTask(GithubUploader github, SummaryAggregator summary) {
    super(summary);
    this.github = github;
  }

  @Input
  public abstract Property<String> getSha();

  /**
   * Token, app id and key path are marked optional because only one of the two auth routes needs
   * values; every other input must have a value or Gradle rejects the task.
   */
  @Input
  @Optional
  public abstract Property<String> getRepoToken();

  @Input
  @Optional
  public abstract Property<String> getAppId();

  @InputFile
  @Optional
  public abstract RegularFileProperty getAppKeyPath();

  @Input
  public abstract Property<String> getRepoName();

  @Input
  public abstract Property<Integer> getPullRequestId();

  @Input
  public abstract Property<String> getBaseUrl();

  @Input
  public abstract Property<Boolean> getCreateSummary();

  @Input
  public abstract Property<Boolean> getDeleteOldSummaries();

  @Input
  public abstract Property<String> getMutantEmoji();

  @Input
  public abstract Property<String> getKilledEmoji();

  @Input
  public abstract Property<String> getTrailingText();

  @TaskAction
  void upload() {

    getLogger().info("Updating pull request");
    // The arguments are built before the call, so a missing auth setting or an unset sha or pull
    // request id fails the task before anything is sent.
    try {
      github.execute(
          githubDetails(),
          githubPayload(),
          annotations(),
          makeSummary(),
          getDeleteOldSummaries().get());
    } catch (IOException ex) {
      // Only IOException is wrapped here; runtime exceptions from the uploader propagate
      // unchanged.
      throw new GradleException("Error calling github", ex);
    }

    getLogger().info("Updated PR");
  }

  private GithubPayload githubPayload() {
    return new GithubPayload(
            getSha().get(),
            getPullRequestId().get());
  }

  private GithubCredentials githubDetails() {
    return new GithubCredentials(pickAuth(), getRepoName().get(), getBaseUrl().get());
  }

  /**
   * App auth wins when both its parts are set, e.g. app id, key and token all given gives AppAuth;
   * an app id without a key falls through to the token.
   */
  private GithubAuth pickAuth() {
    if (getAppKeyPath().isPresent() && getAppId().isPresent()) {
      return new AppAuth(getAppId().get(), getAppKeyPath().get().getAsFile().toPath());
    } else if (getRepoToken().isPresent()) {
      return new TokenAuth(getRepoToken().get());
    }
    throw new GradleException(
        "Please supply either an appId and private key, or a github token");
  }
}
