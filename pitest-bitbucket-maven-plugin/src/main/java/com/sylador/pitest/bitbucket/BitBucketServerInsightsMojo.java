/*
 * Maven goal that publishes aggregated PIT mutation results as a Code Insights report on a
 * self-hosted BitBucket Server instance. It supplies BitBucketInsightsMojo with the project and
 * REST url. It builds the connection through BitBucketServerInsights, using the inherited
 * insightsKey(), commit() and includeLinks values. Error messages from that client are forwarded
 * to the Maven log.
 */
package com.sylador.pitest.bitbucket;

import com.sylador.pitest.annotation.UrlFlavour;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.bitbucket.codeinsights.api.CodeInsightsApi;
import com.sylador.pitest.bitbucket.codeinsights.api.CodeInsightsUploader;
import com.sylador.pitest.bitbucket.codeinsights.api.server.BitBucketServerInsights;
import com.sylador.pitest.pr.ToolLogger;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Unlike the cloud goals, project and url have no default values, so both must be configured
 * before Maven will run this goal.
 */
@Mojo(name = "bitbucket-insights",
        defaultPhase = LifecyclePhase.VERIFY,
        aggregator = true,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.NONE)
public class BitBucketServerInsightsMojo extends BitBucketInsightsMojo {


    /**
     * BitBucket project
     */
    @Parameter(required = true, property = "bitbucket.project")
    private String project;

    /**
     * restUrl for BitBucket  (only required for a non BitBucketCloud installs)
     */
    @Parameter(required = true, property = "bitbucket.url")
    private String url;

    /**
     * Maven uses this constructor, with the default file system and a new CodeInsightsUploader.
     */
    public BitBucketServerInsightsMojo() {
        this(FileSystems.getDefault(), new CodeInsightsUploader());
    }

    public BitBucketServerInsightsMojo(FileSystem fs, CodeInsightsUploader bitbucket) {
        super(fs, bitbucket);
    }

    @Override
    protected String workspaceOrProject() {
        return project;
    }

    @Override
    protected String apiUrl() {
        return url;
    }

    @Override
    protected CodeInsightsApi connect(BitBucketCredentials credentials, boolean includeLinks) {
        return BitBucketServerInsights.connect(insightsKey(), credentials, commit(), mojoLogger(), includeLinks);
    }

    private ToolLogger mojoLogger() {
        return new ToolLogger() {
            @Override
            public void error(String msg) {
                getLog().error(msg);
            }
        };
    }

    /**
     * Fixed to noLinks; includeLinks is passed to the insights client through connect instead.
     */
    @Override
    protected UrlFlavour urlFlavour() {
        return UrlFlavour.noLinks();
    }

}
