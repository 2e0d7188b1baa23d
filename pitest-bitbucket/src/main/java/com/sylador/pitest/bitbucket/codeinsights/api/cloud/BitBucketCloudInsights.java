/*
 * Sends code-insights reports and annotations for one commit to the Bitbucket Cloud REST API. Each
 * call opens a new client from the credentials and targets a URL built from the workspace,
 * repository slug, commit and report key, so a report and its annotations share one address root.
 * The report is sent by PUT and annotations by POST in batches, with every payload serialized
 * through the shared mapper.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.cloud;

import com.sylador.pitest.summary.json.SimplifiedResult;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.bitbucket.api.json.ConfiguredMapper;
import com.sylador.pitest.bitbucket.codeinsights.api.CodeInsightsApi;
import com.sylador.pitest.bitbucket.codeinsights.api.cloud.json.Annotation;
import com.sylador.pitest.bitbucket.codeinsights.api.cloud.json.Data;
import com.sylador.pitest.bitbucket.codeinsights.api.cloud.json.Report;
import com.sylador.pitest.pr.ToolLogger;
import com.sylador.pitest.pr.http.SimpleHttpClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pitest.functional.FCollection;

public class BitBucketCloudInsights implements CodeInsightsApi {

    /**
     * The report identifier, placed last in the report URL; reusing a key on the same commit
     * addresses the same report.
     */
    private final String key;
    private final BitBucketCredentials credentials;
    private final String commit;
    private final ToolLogger log;
    /**
     * When true, each annotation carries the result's URL as its link; otherwise no link is set.
     */
    private final boolean includeLinks;

    public BitBucketCloudInsights(String key, BitBucketCredentials credentials, String commit,
            ToolLogger log, boolean includeLinks) {
        this.key = key;
        this.credentials = credentials;
        this.commit = commit;
        this.log = log;
        this.includeLinks = includeLinks;
    }

    public static CodeInsightsApi connect (String key, BitBucketCredentials credentials, String commit,
            ToolLogger log, boolean includeLinks) {

        return new BitBucketCloudInsights(key, credentials, commit, log, includeLinks);
    }

    /**
     * Builds a TEST-type report with two numeric entries, the survived and killed counts, and PUTs
     * it as JSON to the report URL.
     */
    @Override
    public void createReport(String title, String details, long survived, long killed) {

        Report report = new Report();
        report.setReport_type("TEST");

        report.setDetails(details);
        report.setTitle(title);
        report.setLogo_url("https://www.vendor.example/images/logo.svg");

        List<Data> data = Arrays.asList(
            createData("Surviving mutants", survived),
            createData("Killed mutants", killed));

        report.setData(data);

        String json = toJson(report);

        SimpleHttpClient client = credentials.connect(log);

        client.put(reportUrl(), json);
    }

    @Override
    public void deleteReport() {

        SimpleHttpClient client = credentials.connect(log);

        // Any UncheckedIOException from the delete is swallowed, so a failed delete never stops
        // the rest of the upload.
        try {
            client.delete(reportUrl());
        } catch (UncheckedIOException e) {
            // The report might not exist - perhaps this is the first time we have run.
        }

    }

    /**
     * Maps each result to an annotation, then posts them in batches of at most 100 to the
     * annotations URL beneath the report. For example, 250 results become three POSTs of 100, 100
     * and 50.
     */
    @Override
    public void addAnnotations (List<SimplifiedResult> results) {

        SimpleHttpClient client = credentials.connect(log);

        List<Annotation> annotations = results.stream()
                .map(this::toAnnotation)
                .collect(Collectors.toList());

        List<List<Annotation>> grouped = FCollection.splitToLength(100, annotations);

        for (List<Annotation> each : grouped) {
            // Each batch is serialized as a bare JSON array.
            String json = toJson(each);

            client.post(annotationsUrl(), json);
        }
    }

    /**
     * Serializes with the shared mapper and rethrows any IOException as UncheckedIOException, so
     * the interface methods need no throws clause.
     */
    private <T> String toJson(T t) {
        try {
            return ConfiguredMapper.mapper().writeValueAsString(t);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }

    }

    private String annotationsUrl() {
        return reportUrl() + "/annotations";
    }

    /**
     * For example, workspace ws, slug repo, commit abc and key k give the base URL followed by
     * /repositories/ws/repo/commit/abc/reports/k.
     */
    private String reportUrl() {
        return credentials.baseUrl() + "/repositories/"
                + credentials.workspace() +"/" + credentials.repoSlug()
                +"/commit/" + commit +"/reports/" + key;

    }
    /**
     * The title names the line, and the summary joins the mutation description and the status name
     * with " : ". Every annotation is a CODE_SMELL of MEDIUM severity.
     */
    private Annotation toAnnotation(SimplifiedResult simplifiedResult) {
        Annotation annotation = new Annotation();

        annotation.setPath(simplifiedResult.getSourcePath());
        annotation.setLine(simplifiedResult.getLineNumber());
        annotation.setTitle("Surviving mutant on line " + simplifiedResult.getLineNumber());
        annotation.setSummary(simplifiedResult.getDescription() + " : " + simplifiedResult.getStatus().name());
        // A random id gives every annotation a new external id on each run.
        annotation.setExternal_id(UUID.randomUUID().toString());

        annotation.setAnnotation_type("CODE_SMELL");
        annotation.setSeverity("MEDIUM");

        if (includeLinks) {
            annotation.setLink(simplifiedResult.getUrl());
        }

        return annotation;
    }

    /**
     * Builds one NUMBER-typed data entry for the report's summary figures.
     */
    private static Data createData(String title, long value) {
        Data data = new Data();
        data.setTitle(title);
        data.setValue(value);
        data.setType("NUMBER");
        return data;
    }

}
