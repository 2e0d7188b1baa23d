package com.sylador.pitest.gradle.github;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;

/**
 * Settings block registered as "pitestGithub". Defaults for the base URL, summary flags, emojis
 * and trailing text are applied only when values are copied to the tasks. These properties stay
 * unset unless the build script sets them or they are filled from the environment.
 */
public abstract class GithubExtension {

  /** @return Current commit sha */
  public abstract Property<String> getSha();

  /** @return Token with permissions to write to the pull request in question. */
  public abstract Property<String> getRepoToken();

  /**
   * @return The app id. In our Github Action, this comes from an environment variable called
   *     {@code GITHUB_APP_ID}.
   */
  public abstract Property<String> getAppId();

  /** @return The path to the file that contains the app's private key. */
  public abstract RegularFileProperty getAppKeyPath();

  /**
   * @return The repository name, formatted as "<username>/<repository_name>". In our GitHub Action,
   *     this comes from an environment variable called {@code GITHUB_REPOSITORY}.
   */
  public abstract Property<String> getRepoName();

  /**
   * @return The number of the pull request. If not supplied, it is read from
   *     {@code pull_request.number} of the github event payload.
   */
  public abstract Property<Integer> getPullRequestId();

  /**
   * @return base URL for GitHub, required for GitHub Enterprise (e.g.,
   *     https://ghe.example/api/v3). If not supplied, default of https://api.github.com will
   *     be used
   */
  public abstract Property<String> getBaseUrl();

  /**
   * @return If set to true (default), a summary will be created for your workflow run, that will
   *     also be visible on your pull request (if it is a PR-workflow).
   */
  public abstract Property<Boolean> getCreateSummary();

  /** @return If set to true, old summaries will be deleted. Defaults to false. */
  public abstract Property<Boolean> getDeleteOldSummaries();

  /** @return an override mutant emoji */
  public abstract Property<String> getMutantEmoji();

  /** @return an override killed emoji */
  public abstract Property<String> getKilledEmoji();

  /** @return the trailing text to be used */
  public abstract Property<String> getTrailingText();

  /**
   * Copied into each GitHub task with setFrom, which replaces any report paths the task already
   * held.
   */
  public abstract ConfigurableFileCollection getPitestReportPaths();
}
