/*
 * Maven goal that posts PIT mutation results to a pull request on BitBucket Cloud.
 * BitBucketMojo.execute drives the run and calls back into this class for the workspace, the API
 * url and the connection. The connection wraps BitBucketCloud's client and sends its error
 * messages to the Maven log. The includeLinks parameter chooses, through urlFlavour, whether
 * annotations are rendered with markdown links or with no links.
 */
package com.sylador.pitest.bitbucket;

import com.sylador.pitest.annotation.UrlFlavour;
import com.sylador.pitest.bitbucket.api.BitBucketCloud;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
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

@Mojo(name = "bitbucket-cloud",
        defaultPhase = LifecyclePhase.VERIFY,
        aggregator = true,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.NONE)
public class BitBucketCloudMojo extends BitBucketMojo {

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
     * Read only by urlFlavour in this class, and defaults to true.
     */
    @Parameter(property = "bitbucket.includeLinks", defaultValue = "true")
    private boolean includeLinks;

    /**
     * Default constructor used by Maven, with the default file system and a PRUploader set to
     * EncodeStyle.LINK; the other constructor accepts replacements for both.
     */
    public BitBucketCloudMojo() {
        this(FileSystems.getDefault(), new PRUploader(EncodeStyle.LINK));
    }


    public BitBucketCloudMojo(FileSystem fs, PRUploader bitbucket) {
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
    protected GitProviderApi connect(BitBucketCredentials credentials) {
        return BitBucketCloud.connect(credentials, mojoLogger());
    }

    /**
     * Only error is overridden; each call builds a new adapter that writes to this mojo's Maven
     * log.
     */
    private ToolLogger mojoLogger() {
        return new ToolLogger() {
            @Override
            public void error(String msg) {
                getLog().error(msg);
            }
        };
    }

    protected boolean includeLinks() {
        return includeLinks;
    }

    /**
     * Example: bitbucket.includeLinks=false gives UrlFlavour.noLinks(), while leaving it at its
     * default of true gives plainMarkdown().
     */
    @Override
    protected UrlFlavour urlFlavour() {
        if (includeLinks()) {
            return UrlFlavour.plainMarkdown();
        }
        return UrlFlavour.noLinks();
    }
}
