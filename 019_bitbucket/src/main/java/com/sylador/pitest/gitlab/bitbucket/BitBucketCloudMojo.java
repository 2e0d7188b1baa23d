package com.sylador.pitest.gitlab.bitbucket;

import com.sylador.pitest.bitbucket.api.BitBucketCloud;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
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
 * Aggregator goal: it runs once for the whole reactor build and asks Maven to resolve no
 * dependencies.
 */
@Mojo(name = "bitbucket-cloud",
    defaultPhase = LifecyclePhase.VERIFY,
    aggregator = true,
    threadSafe = true,
    requiresDependencyResolution = ResolutionScope.NONE)
public class BitBucketCloudMojo extends BitBucketMojo {

  /**
   * The workspace that the repo belongs to
   */
  @Parameter(required = true, property="bitbucket.workspace", defaultValue = "${env.BITBUCKET_WORKSPACE}")
  private String workspace;

  /**
   * The URL to use for API requests to BitBucket.  Defaults to https://api.bitbucket.org/2.0
   */
  @Parameter(required = true, property="bitbucket.url", defaultValue = "https://api.bitbucket.org/2.0")
  private String url;

  /**
   * Maven creates the goal through this no-argument constructor, with the default file system and
   * an uploader using LINK encoding.
   */
  @SuppressWarnings("unused")
  public BitBucketCloudMojo() {
    this(FileSystems.getDefault(), new PRUploader(EncodeStyle.LINK));
  }

  /**
   * Lets the file system and uploader be supplied instead of the defaults.
   */
  public BitBucketCloudMojo(FileSystem fs, PRUploader bitbucket) {
    super(fs, bitbucket);
  }

  @Override
  protected String workspaceOrProject() {
    // The Cloud workspace fills the workspace-or-project slot of the credentials.
    return workspace;
  }

  @Override
  protected String apiUrl() {
    return url;
  }

  @Override
  protected GitProviderApi connect(BitBucketCredentials credentials) {
    // Cloud API client, built from credentials that carry the configured url.
    return BitBucketCloud.connect(credentials);
  }
}
