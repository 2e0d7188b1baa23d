/*
 * Maven goal that publishes aggregated PIT mutation results as a Code Insights report for one
 * commit on BitBucket Cloud. BitBucketInsightsMojo.execute drives the run: it builds credentials
 * from workspaceOrProject() and apiUrl(), combines the JSON reports, and hands them to the
 * uploader through connect. The connection built here carries the inherited insightsKey(),
 * commit() and includeLinks values, and sends the insights client's error messages to the Maven
 * log.
 */
package com.sylador.pitest.bitbucket;

import com.sylador.pitest.annotation.UrlFlavour;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.bitbucket.codeinsights.api.CodeInsightsApi;
import com.sylador.pitest.bitbucket.codeinsights.api.CodeInsightsUploader;
import com.sylador.pitest.bitbucket.codeinsights.api.cloud.BitBucketCloudInsights;
import com.sylador.pitest.pr.ToolLogger;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * aggregator = true makes Maven run the goal once for the whole build rather than once per module,
 * and ResolutionScope.NONE means no project dependencies are resolved first.
 */
@Mojo(name = "bitbucket-cloud-insights",
        defaultPhase = LifecyclePhase.VERIFY,
        aggregator = true,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.NONE)
public class BitBucketCloudInsightsMojo extends BitBucketInsightsMojo {

    /**
     * BitBucket Workspace
     */
    @Parameter(required = true, property = "bitbucket.workspace", defaultValue = "${env.BITBUCKET_WORKSPACE}")
    private String workspace;

    /**
     * restUrl for BitBucket  (only required for a non BitBucketCloud installs)
     */
    @Parameter(required = true, property = "bitbucket.url", defaultValue = "https://api.bitbucket.org/2.0")
    private String url;

    /**
     * Maven creates the goal through this constructor, with the default file system and a new
     * CodeInsightsUploader; the two-argument constructor accepts replacements for both.
     */
    public BitBucketCloudInsightsMojo() {
        this(FileSystems.getDefault(), new CodeInsightsUploader());
    }

    public BitBucketCloudInsightsMojo(FileSystem fs, CodeInsightsUploader bitbucket) {
        super(fs, bitbucket);
    }

    @Override
    protected String workspaceOrProject() {
        return workspace;
    }

    @Override
    @SuppressWarnings("SameReturnValue")
    protected String apiUrl() {
        return url;
    }

    @Override
    protected CodeInsightsApi connect(BitBucketCredentials credentials, boolean includeLinks) {
        return BitBucketCloudInsights.connect(insightsKey(), credentials, commit(), mojoLogger(), includeLinks);
    }

    /**
     * Fixed to noLinks; the includeLinks flag reaches the insights client through connect instead.
     */
    @Override
    protected UrlFlavour urlFlavour() {
        return UrlFlavour.noLinks();
    }

    private ToolLogger mojoLogger() {
        return new ToolLogger() {
            @Override
            public void error(String msg) {
                getLog().error(msg);
            }
        };
    }
}
