/*
 * Extracts the head commit SHA and pull request number from a GitHub Actions event JSON, and
 * yields a payload only when both are found. Direct pull request events are read first, and
 * workflow_run events fall back to their first linked pull request. The uploader later uses the
 * SHA for the check run and the number for comments.
 */
package com.sylador.pitest.github;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.InputStream;
import java.util.Optional;

/**
 * Parses and have access to information in the github action event payload
 */
public class GithubPayload {

    private final String sha;
    private final Integer prNumber;

    public GithubPayload(String sha, Integer prNumber) {
        this.sha = sha;
        this.prNumber = prNumber;
    }

    public static Optional<GithubPayload> fromEventJson(InputStream is) {
        // With SUPPRESS_EXCEPTIONS a missing path reads as null instead of throwing, which the
        // null checks below and in makePayload rely on.
        Configuration suppressExceptionConfiguration = Configuration.defaultConfiguration()
                .addOptions(Option.SUPPRESS_EXCEPTIONS);
        DocumentContext json = JsonPath.using(suppressExceptionConfiguration)
                .parse(is);
        String sha = json.read("pull_request.head.sha");
        Integer prNumber = json.read("pull_request.number");
        // The fallback runs only when the SHA is absent, so a found SHA with a missing number
        // yields empty rather than trying workflow_run.
        if (sha == null) {
            sha = json.read("workflow_run.pull_requests[0].head.sha");
            prNumber = json.read("workflow_run.pull_requests[0].number");
        }

        return makePayload(sha, prNumber);
    }

    public String sha() {
        return sha;
    }

    public Integer prNumber() {
        return prNumber;
    }

    public String asJson() {
        return "{ \"pull_request\": {" +
                " \"number\": " + prNumber + "," +
                " \"head\": {" +
                " \"sha\": " + "\"" + sha + "\"" + ", " +
                "}, " +
                "}, " +
                "}";
    }


    private static Optional<GithubPayload> makePayload(String sha, Integer prNumber) {
        if (sha == null || prNumber == null) {
            return Optional.empty();
        }
        return Optional.of(new GithubPayload(sha, prNumber));
    }

}
