/*
 * Tests GithubPayload.fromEventJson, which pulls the pull request number and head SHA out of a
 * GitHub event JSON stream. Two event shapes are covered, a pull_request event and a workflow_run
 * event carrying a pull_requests array. The tests also check that empty input gives an empty
 * Optional, and that asJson output parses back to the same values. The helper methods build the
 * event JSON by string concatenation.
 */
package com.sylador.pitest.github;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class GithubPayloadTest {

    @Test
    void parsesPrAndSHAFromPullRequests() {
        Optional<GithubPayload> actual = GithubPayload.fromEventJson(asStream(pullRequestJson(42, "FF")));

        assertThat(actual).isPresent();
        assertThat(actual.get().sha()).isEqualTo("FF");
        assertThat(actual.get().prNumber()).isEqualTo(42);
    }

    @Test
    void parsesPrAndSHAFromWorkFlows() {
        // In the workflow shape the number and SHA come from the single entry of the pull_requests
        // array nested under workflow_run.
        Optional<GithubPayload> actual = GithubPayload.fromEventJson(asStream(workFlowJson(42, "FF")));

        assertThat(actual).isPresent();
        assertThat(actual.get().sha()).isEqualTo("FF");
        assertThat(actual.get().prNumber()).isEqualTo(42);
    }

    @Test
    void failsWithMeaningfulErrorWhenSHANotPresent() {
        // Empty input yields Optional.empty() rather than an exception.
        Optional<GithubPayload> actual = GithubPayload.fromEventJson(asStream(""));

        assertThat(actual).isEmpty();
    }

    @Test
    void convertsToAndFromJson() {
        // Round trip: asJson must produce text that fromEventJson reads back as sha "FFAA" and PR
        // 101.
        GithubPayload underTest = new GithubPayload("FFAA",101);

        String json = underTest.asJson();

        Optional<GithubPayload> actual = GithubPayload.fromEventJson(asStream(json));

        assertThat(actual).isPresent();
        assertThat(actual.get().sha()).isEqualTo("FFAA");
        assertThat(actual.get().prNumber()).isEqualTo(101);
    }

    private InputStream asStream(String string) {
        return new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For 42 and "FF" this builds { "workflow_run": { "pull_requests": [{  "number" : 42, "head"
     * :{ "sha": "FF" } }] } }.
     */
    String workFlowJson(Integer prNumber, String sha) {
        String head = "{ \"sha\": \"" + sha + "\" } ";
        return "{ \"workflow_run\": { " +
                "\"pull_requests\": [{ " +
                " \"number\" : " + prNumber +
                ", \"head\" :" + head + "}] } }";
    }

    /**
     * For 42 and "FF" this builds { "pull_request": {  "number" : 42, "head" :{ "sha": "FF" } } }.
     */
    String pullRequestJson(Integer prNumber, String sha) {
        String head = "{ \"sha\": \"" + sha + "\" } ";
        return "{ \"pull_request\": { " +
                " \"number\" : " + prNumber +
                ", \"head\" :" + head + "} }";
    }

}
