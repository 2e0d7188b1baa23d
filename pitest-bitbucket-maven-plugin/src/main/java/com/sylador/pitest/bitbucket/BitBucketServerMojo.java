/*
 * Maven goal that posts PIT mutation results to a pull request on a self-hosted BitBucket Server.
 * BitBucketMojo.execute drives the run, taking the project and REST url from this class. The
 * connection comes from BitBucketServer's client, whose error messages go to the Maven log. The
 * includeLinks parameter decides, through urlFlavour, whether markdown links are used.
 */
package com.sylador.pitest.bitbucket;

import com.sylador.pitest.annotation.UrlFlavour;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.bitbucket.api.BitBucketServer;
import com.sylador.pitest.pr.EncodeStyle;
import com.sylador.pitest.pr.GitProviderApi;
import com.sylador.pitest.pr.PRUploader;
import com.sylador.pitest.pr.ToolLogger;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * project and url have no defaults, so Maven rejects the run unless both are configured.
 */
@Mojo(name = "bitbucket-server",
        defaultPhase = LifecyclePhase.VERIFY,
        aggregator = true,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.NONE)
public class BitBucketServerMojo extends BitBucketMojo {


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

    @Parameter(property = "bitbucket.includeLinks", defaultValue = "true")
    private boolean includeLinks;

    /**
     * Default constructor used by Maven, with the default file system and a PRUploader set to
     * EncodeStyle.LINK; the other constructor accepts replacements for both.
     */
    public BitBucketServerMojo() {
        this(FileSystems.getDefault(), new PRUploader(EncodeStyle.LINK));
    }


    public BitBucketServerMojo(FileSystem fs, PRUploader bitbucket) {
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
    protected GitProviderApi connect(BitBucketCredentials credentials) {
        return BitBucketServer.connect(credentials, mojoLogger());
    }

    /**
     * Only error is overridden; each call returns a new adapter bound to this mojo's Maven log.
     */
    private ToolLogger mojoLogger() {
        return new ToolLogger() {
            @Override
            public void error(String msg) {
                getLog().error(msg);
            }
        };
    }

    /**
     * Example: with includeLinks left at its default of true, plainMarkdown() is returned; setting
     * bitbucket.includeLinks=false returns noLinks().
     */
    @Override
    protected UrlFlavour urlFlavour() {
        if (includeLinks()) {
            return UrlFlavour.plainMarkdown();
        }
        return UrlFlavour.noLinks();
    }

    protected boolean includeLinks() {
        return includeLinks;
    }


}
