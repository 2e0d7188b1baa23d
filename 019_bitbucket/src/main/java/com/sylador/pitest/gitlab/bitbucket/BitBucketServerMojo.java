package com.sylador.pitest.gitlab.bitbucket;

import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.bitbucket.api.BitBucketServer;
import com.sylador.pitest.pr.EncodeStyle;
import com.sylador.pitest.pr.GitProviderApi;
import com.sylador.pitest.pr.PRUploader;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Same aggregator setup as the Cloud goal, under the goal name bitbucket-server.
 */
@Mojo(
    name = "bitbucket-server",
    defaultPhase = LifecyclePhase.VERIFY,
    aggregator = true,
    threadSafe = true,
    requiresDependencyResolution = ResolutionScope.NONE)
public class BitBucketServerMojo extends BitBucketMojo {

  /**
   * The project for the PR that we want to comment upon.
   */
  @Parameter(required = true, property = "bitbucket.project")
  private String project;

  /**
   * The URL to use for API requests to BitBucket Server.
   */
  @Parameter(required = true, property = "bitbucket.url")
  private String url;

  /**
   * Maven entry point; the defaults match the Cloud goal.
   */
  @SuppressWarnings("unused")
  public BitBucketServerMojo() {
    this(FileSystems.getDefault(), new PRUploader(EncodeStyle.LINK));
  }

  public BitBucketServerMojo(FileSystem fs, PRUploader bitbucket) {
    super(fs, bitbucket);
  }

  /**
   * project has no default, unlike the Cloud workspace, so it must be configured.
   */
  @Override
  protected String workspaceOrProject() {
    return project;
  }

  @Override
  protected String apiUrl() {
    // No default URL here, unlike the Cloud goal, so bitbucket.url must be set.
    return url;
  }

  @Override
  protected GitProviderApi connect(BitBucketCredentials credentials) {
    // Server API client in place of the Cloud one.
    return BitBucketServer.connect(credentials);
  }
}
