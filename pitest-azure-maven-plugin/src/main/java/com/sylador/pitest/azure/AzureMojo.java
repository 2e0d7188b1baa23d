package com.sylador.pitest.azure;

import com.sylador.pitest.aggregate.AbstractAggregationMojo;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.annotation.UrlFlavour;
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
 * Mojo for producing summary information about test strength as a markdown
 * pull request thread.
 * <br>
 * Summary information is provided when enabled, and may be enhanced inline with the source
 *  code by enabling the <pre>annotations</pre> setting.
 */
@Mojo(name = "azure-devops", defaultPhase = LifecyclePhase.VERIFY, aggregator = true,
        threadSafe = true, requiresDependencyResolution = ResolutionScope.NONE)
public class AzureMojo extends AbstractAggregationMojo {

    /**
     * The URI of the connection (defaults to SYSTEM_COLLECTIONURI environment variable i.e. supplied by Azure)
     */
    @SuppressWarnings("unused")
    @Parameter(required = true, property = "azure.collectionURI", defaultValue = "${env.SYSTEM_COLLECTIONURI}")
    private String collectionURI;

    /**
     * The project to connect to (defaults to SYSTEM_TEAMPROJECTID environment variable i.e. supplied by Azure)
     */
    @SuppressWarnings("unused")
    @Parameter(required = true, property = "azure.project", defaultValue = "${env.SYSTEM_TEAMPROJECTID}")
    private String project;

    /**
     * Access token to supply to Azure
     */
    @SuppressWarnings("unused")
    @Parameter(required = true, property = "azure.token", defaultValue = "${env.SYSTEM_ACCESSTOKEN}")
    private String token;

    /**
     * The repository to connect to (defaults to BUILD_REPOSITORY_ID environment variable i.e. supplied by Azure)
     */
    @SuppressWarnings("unused")
    @Parameter(required = true, property = "azure.repo", defaultValue = "${env.BUILD_REPOSITORY_ID}")
    private String repo;

    /**
     * The pull request to attach the summary and annotations to (defaults to SYSTEM_PULLREQUEST_PULLREQUESTID
     * environment variable i.e. supplied by Azure)
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    @Parameter(required = true, property = "azure.pr",
            defaultValue = "${env.SYSTEM_PULLREQUEST_PULLREQUESTID}")
    private Integer pr;

    /**
     * Whether to attempt to delete old summary content
     */
    @Parameter(property = "azure.deleteOldSummaries", defaultValue = "true")
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private boolean deleteOldSummaries;

    private final PRUploader uploader;

    private final SummaryAggregator summary;

    public AzureMojo() {
        this(FileSystems.getDefault(), new PRUploader(EncodeStyle.LINK));
    }

    /**
     * Lets callers supply the file system and uploader; a fresh summary aggregator is always
     * created.
     */
    public AzureMojo(FileSystem fs, PRUploader uploader) {
        super(fs);
        this.uploader = uploader;
        this.summary = new SummaryAggregator();
    }

    @Override
    public void execute() throws MojoExecutionException {
        try {

            // Each of the four values defaults to an Azure pipeline environment variable, so
            // outside Azure they must be set as properties.
            final AzureConnection connection= new AzureConnection(collectionURI, project, repo, token);
            final AzureApi api = new AzureApi(connection, pr());

            getLog().info("Running for PR" + pr() + " for " + connection.urlBase());

            // The markdown summary, the annotations and the clean-up flag all go to the uploader
            // in a single call, against the API bound to this pull request.
            uploader.execute(api, annotations(), makeSummary(), deleteOldSummaries);

        } catch (Exception ex) {
            throw new MojoExecutionException("Error uploading to azure", ex);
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
    protected UrlFlavour urlFlavour() {
        return UrlFlavour.noLinks();
    }

    protected Integer pr() {
        return this.pr;
    }

    /**
     * Renders the summary in memory and returns it as text; returns an empty string, not null,
     * when the summary is disabled, and that empty value is still passed to the uploader.
     */
    private String makeSummary() {

        if (!summaryConfig().isEnabled()) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The summary is built from the simplified JSON result files found by the base class,
        // using the same summary configuration that was checked above.
        summary.createSummary(findSimplifiedJsonFiles(),
            summaryConfig(),
                new OutputStreamWriter(bos, StandardCharsets.UTF_8));

        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
