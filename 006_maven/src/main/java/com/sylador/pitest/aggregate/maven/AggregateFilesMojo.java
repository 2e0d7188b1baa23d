package com.sylador.pitest.aggregate.maven;

import com.arcmutate.gitplugin.aggregate.SummaryAggregator;
import com.arcmutate.gitplugin.annotation.UrlFlavour;
import com.arcmutate.gitplugin.util.CoverageIgnore;
import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.github.GithubPayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Gather reports from a multi-module build into a single directory.
 */
@Mojo(name = "aggregate",
    defaultPhase = LifecyclePhase.VERIFY,
    aggregator = true,
    threadSafe = true,
    requiresDependencyResolution = ResolutionScope.NONE)
public class AggregateFilesMojo extends AbstractAggregationMojo {

  @org.apache.maven.plugins.annotations.Parameter(property = "project", readonly = true)
  private MavenProject project;

  @Parameter(property = "githubEventPath", defaultValue = "${env.GITHUB_EVENT_PATH}")
  private String githubEventPath;

  private final SummaryAggregator summaryAggregator;

  public AggregateFilesMojo() {
    this(FileSystems.getDefault(), new SummaryAggregator());
  }
  /**
   * Takes the file system so that every output path resolves against it rather than the default
   * one.
   */
  public AggregateFilesMojo(FileSystem fs, SummaryAggregator summaryAggregator) {
    super(fs);
    this.summaryAggregator = summaryAggregator;
  }

  @Override
  public void execute() throws MojoExecutionException {

    // Reports go to pit-reports-ci under the build directory of the project the goal runs on.
    final Path outDir = fs.getPath(
        this.project().getBuild().getDirectory(), "pit-reports-ci");

    try {
      // Creates the output directory and any missing parents. It succeeds if the directory already
      // exists, and must run before any file below is written into it.
      Files.createDirectories(outDir);
      storePRDetailsIfPresent(outDir);
      aggregateSimplifiedJson(outDir);

      if (summaryConfig().isEnabled()) {
        createSummaryMarkdown(outDir);
      }
    } catch (final IOException ex) {
      throw new MojoExecutionException("Error creating output files", ex);
    }

  }

  private void storePRDetailsIfPresent(Path outDir) throws IOException {
    // With no event path, or a path to a file that does not exist, nothing is written and the
    // build continues.
    if (this.payloadPath() != null) {
      final Path eventJson = fs.getPath(this.payloadPath());
      if (Files.exists(eventJson)) {
        try (InputStream is = Files.newInputStream(eventJson)) {
          Optional<GithubPayload> maybePayload = GithubPayload.fromEventJson(is);
          // An empty result from the event JSON is skipped, so github-pr.json is left absent
          // rather than empty.
          if (maybePayload.isPresent()) {
            writeGithubJson(maybePayload.get(), outDir);
          }
        }
      }
    }

  }

  private void writeGithubJson(GithubPayload payload, Path outDir) throws IOException {

    // Default open options replace any github-pr.json left by an earlier run.
    try (Writer writer = Files.newBufferedWriter(outDir.resolve("github-pr.json"))) {
      writer.write(payload.asJson());
    }

  }

  private void createSummaryMarkdown(Path outDir) throws IOException {

    try (Writer writer = Files.newBufferedWriter(outDir.resolve("summary.md"))) {
      // Searches for the simplified JSON files again rather than reusing the list found during
      // aggregation.
      summaryAggregator.createSummary(findSimplifiedJsonFiles(), summaryConfig(), writer);
    }

  }

  private void aggregateSimplifiedJson(Path outDir) throws MojoExecutionException {
    
    try {
      summaryAggregator.aggregateJson(
          findSimplifiedJsonFiles(), 
          outDir.resolve("simplified.json"));
    } catch (IOException e) {
      throw new MojoExecutionException("Error aggregating simplified json", e);
    }
  }

  MavenProject project() {
    return this.project;
  }
  
  @CoverageIgnore
  protected String payloadPath() {
    return this.githubEventPath;
  }

  @Override
  protected UrlFlavour urlFlavour() {
    return UrlFlavour.noLinks();
  }
}
