/*
 * Maven goal that gathers PIT output from sub-modules into one pit-reports-ci folder under the
 * build directory. execute creates that folder, stores GitHub pull-request details when an event
 * file yields them, writes the aggregated annotations.json and simplified.json, and finally writes
 * summary.md when the summary config enables it. The file system, both aggregators and the payload
 * path are supplied through constructors and overridable accessors. Every IOException ends the run
 * as a MojoExecutionException.
 */
package com.sylador.pitest.aggregate.maven;

import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.aggregate.AnnotationAggregator;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.github.GithubPayload;
import com.sylador.pitest.util.CoverageIgnore;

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
 * Aggregate PIT reports from sub-modules into a summary file and annotations
 */
@Mojo(
    name = "aggregate",
    defaultPhase = LifecyclePhase.VERIFY,
    aggregator = true,
    threadSafe = true,
    requiresDependencyResolution = ResolutionScope.NONE
)
public class AggregateFilesMojo extends AbstractAggregationMojo {

  @Parameter(property = "project", readonly = true)
  private MavenProject project;

  /**
   * A null value skips storing pull-request details.
   */
  @Parameter(property = "githubEventPath", defaultValue = "${env.GITHUB_EVENT_PATH}")
  private String githubEventPath;

  private final AnnotationAggregator annotationAggregator;

  private final SummaryAggregator summaryAggregator;

  /**
   * Uses the platform file system and new aggregators.
   */
  public AggregateFilesMojo() {
    this(FileSystems.getDefault(), new SummaryAggregator(), new AnnotationAggregator());
  }

  public AggregateFilesMojo(
      FileSystem fs, SummaryAggregator summaryAggregator, AnnotationAggregator annotationAggregator) {
    super(fs);
    this.annotationAggregator = annotationAggregator;
    this.summaryAggregator = summaryAggregator;
  }

  @Override
  public void execute() throws MojoExecutionException {

    // For a build directory of target, this resolves to target/pit-reports-ci.
    final Path outDir =
        fs.getPath(project().getBuild().getDirectory(), "pit-reports-ci");

    try {

      // Succeeds when the folder already exists, so repeated runs do not fail; it must come before
      // any file is written.
      Files.createDirectories(outDir);
      storePRDetailsIfPresent(outDir);
      aggregateAnnotationJson(outDir);
      aggregateSimplifiedJson(outDir);
      if (summaryConfig().isEnabled()) {
        createSummaryMarkdown(outDir);
      }
    } catch (IOException e) {
      throw new MojoExecutionException("Error creating output files", e);
    }
  }

  private void storePRDetailsIfPresent(Path outDir) throws IOException {
    // A null path, a missing file or an event JSON that yields no payload all leave github-pr.json
    // unwritten without error.
    if (payloadPath() != null) {
      final Path eventJson = fs.getPath(payloadPath());
      if (Files.exists(eventJson)) {
        try (InputStream is = Files.newInputStream(eventJson)) {
          Optional<GithubPayload> maybePayload = GithubPayload.fromEventJson(is);
          if (maybePayload.isPresent()) {
            writeGithubJson(maybePayload.get(), outDir);
          }
        }
      }
    }
  }

  private void writeGithubJson(GithubPayload payload, Path outDir) throws IOException {
    // Replaces any github-pr.json left from an earlier run.
    try (Writer writer = Files.newBufferedWriter(outDir.resolve("github-pr.json"))) {
      writer.write(payload.asJson());
    }
  }

  private void createSummaryMarkdown(Path outDir) throws IOException {
    try (Writer writer = Files.newBufferedWriter(outDir.resolve("summary.md"))) {
      // The summary reads the per-module simplified JSON files again rather than the aggregated
      // simplified.json written earlier.
      summaryAggregator.createSummary(findSimplifiedJsonFiles(), summaryConfig(), writer);
    }
  }

  private void aggregateSimplifiedJson(Path outDir) throws MojoExecutionException {
    try {
      // Each aggregation wraps its own IOException with a message naming the step that failed.
      summaryAggregator.aggregateJson(findSimplifiedJsonFiles(), outDir.resolve("simplified.json"));
    } catch (IOException e) {
      throw new MojoExecutionException("Error aggregating simplified json", e);
    }
  }

  private void aggregateAnnotationJson(Path outDir) throws MojoExecutionException {
    try {
      annotationAggregator.aggregateJson(findAnnotationsFiles(), outDir.resolve("annotations.json"));
    } catch (IOException e) {
      throw new MojoExecutionException("Error aggregating annotation json", e);
    }
  }

  /**
   * execute reads the project through this accessor, so a subclass in the same package can supply
   * a different project.
   */
  MavenProject project() {
    return project;
  }

  /**
   * Subclasses may override this to read the event JSON from another location.
   */
  @CoverageIgnore
  protected String payloadPath() {
    return githubEventPath;
  }
}
