package com.sylador.pitest.gitlab.bitbucket;

import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.azure.AzureApi;
import com.sylador.pitest.azure.AzureConnection;
import com.sylador.pitest.pr.EncodeStyle;
import com.sylador.pitest.pr.PRUploader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Runs once for the whole reactor rather than once per module, and asks Maven to resolve no
 * dependencies.
 */
@Mojo(
        name = "azure-devops",
        defaultPhase = LifecyclePhase.VERIFY,
        aggregator = true,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.NONE
)
public class AzureMojo extends AbstractAggregationMojo {

    /**
     * The collectionURI of the azure pr
     */
    @Parameter(required = true, property = "azure.collectionURI", defaultValue = "${env.SYSTEM_COLLECTIONURI}")
    private String collectionURI;

    /**
     * The azure project
     */
    @Parameter(required = true, property = "azure.project", defaultValue = "${env.SYSTEM_TEAMPROJECTID}")
    private String project;

    /**
     * The access token for azure auth
     */
    @Parameter(required = true, property = "azure.token", defaultValue = "${env.SYSTEM_ACCESSTOKEN}")
    private String token;

    /**
     * The repo for azure post
     */
    @Parameter(required = true, property = "azure.repo", defaultValue = "${env.BUILD_REPOSITORY_ID}")
    private String repo;

    /**
     * The id for post the comments
     */
    @Parameter(required = true, property = "azure.pr", defaultValue = "${env.SYSTEM_PULLREQUEST_PULLREQUESTID}")
    private Integer pr;

    /**
     * Delete old summaries
     */
    @Parameter(property = "azure.deleteOldSummaries", defaultValue = "true")
    private boolean deleteOldSummaries;

    private final PRUploader uploader;
    private final SummaryAggregator summary;

    public AzureMojo() {
        // Maven uses this no-arg constructor; it posts through the default file system with
        // link-encoded output.
        this(FileSystems.getDefault(),
                new PRUploader(EncodeStyle.LINK));
    }

    public AzureMojo(FileSystem fs,
                     PRUploader uploader) {
        super(fs);
        this.uploader = uploader;
        // The aggregator is always built here, so unlike the uploader it cannot be supplied by a
        // caller.
        this.summary = new SummaryAggregator();
    }

    @Override
    public void execute() throws MojoExecutionException {
        // Any failure, including building the connection from missing or bad parameters, is
        // wrapped so Maven reports a failed goal.
        try {

            AzureConnection connection = new AzureConnection(collectionURI, project, repo, token);

            AzureApi api = new AzureApi(connection, pr());

            getLog().info("Running for PR" + pr() + " for " + connection.urlBase());

            uploader.execute(api, annotations(), makeSummary(), deleteOldSummaries);
        } catch (Exception e) {
            throw new MojoExecutionException("Error uploading to bitbucket", e);
        }
    }

    @Override
    protected String defaultMutantEmoji() {
        return ":imp:";
    }

    @Override
    protected String defaultKilledEmoji() {
        return ":100:";
    }

    @Override
    protected Integer pr() {
        return pr;
    }

    private String makeSummary() {
        // When summaries are disabled, results are not aggregated and an empty summary is handed
        // to the uploader.
        if (!summaryConfig().isEnabled()) {
            return "";
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.summary.createSummaryFromResults(simpleJson(),
                summaryConfig(),
                new OutputStreamWriter(bos, StandardCharsets.UTF_8));

        // Decoded with UTF-8, the same charset the writer encodes with, so non-ASCII text
        // round-trips unchanged.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
