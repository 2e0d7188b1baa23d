/*
 * Runs a WireMock server that stands in for the GitHub REST API during tests. start() launches it
 * and registers canned responses loaded from classpath JSON files under /github/. Every absolute
 * api.github.com URL inside those files is rewritten to the local server, so links the client
 * follows also stay local. The verify methods assert which requests arrived, createPayloadFile
 * writes the event file a test feeds to the code under test, and stop() shuts the server down.
 * baseUrl() and the stubs need the server started first, because the port is only known once it is
 * running.
 */
package com.sylador.pitest.github;

import com.github.tomakehurst.wiremock.WireMockServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.pitest.util.StreamUtil;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.delete;
import static com.github.tomakehurst.wiremock.client.WireMock.exactly;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.patch;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;

public class FakeGithub {

    /**
     * A dynamic port avoids clashes with other servers or test runs on the same machine.
     */
    WireMockServer wireMock = new WireMockServer(wireMockConfig().dynamicPort());

    /**
     * The server has to start before any stub is registered, because resource() calls baseUrl(),
     * which needs the bound port.
     */
    public void start() {
        wireMock.start();

        // used to remove old comments
        wireMock.stubFor(delete(anyUrl()).willReturn(aResponse().withStatus(200)));

        // Each stub matches one exact path and HTTP method; a request that matches no stub is
        // recorded as unmatched and printed by stop().
        wireMock.stubFor(get(urlEqualTo("/user")).willReturn(aResponse().withBody(resource("user.json")).withStatus(200)));
        wireMock.stubFor(get(urlEqualTo("/repos/octocat/Hello-World")).willReturn(aResponse().withBody(resource("repository.json")).withStatus(200)));
        wireMock.stubFor(post(urlEqualTo("/repos/octocat/Hello-World/check-runs")).willReturn(aResponse().withBody(resource("check_created.json")).withStatus(201)));
        wireMock.stubFor(patch(urlEqualTo("/repos/octocat/Hello-World/check-runs/4")).willReturn(aResponse().withBody(resource("patch_check.json")).withStatus(200)));
        wireMock.stubFor(get(urlEqualTo("/repos/octocat/Hello-World/issues/1")).willReturn(aResponse().withBody(resource("check_created.json")).withStatus(200)));
        wireMock.stubFor(post(urlEqualTo("/repos/octocat/Hello-World/issues/0/comments")).willReturn(aResponse().withBody(resource("post_comment.json")).withStatus(201)));
        wireMock.stubFor(get(urlEqualTo("/repos/octocat/Hello-World/issues/0/comments")).willReturn(aResponse().withBody(resource("list_pr_comments.json")).withStatus(200)));
        wireMock.stubFor(get(urlEqualTo("/app/installations")).willReturn(aResponse().withBody(resource("app_installations.json")).withStatus(200)));
        wireMock.stubFor(post(urlEqualTo("/installations/1/access_tokens")).willReturn(aResponse().withBody(resource("installation_access_tokens.json")).withStatus(200)));

    }

    public void stop() {
        wireMock.stop();

        // Unmatched requests are listed after shutdown, so a test failing on a verify can show the
        // paths the client actually called.
        wireMock.findUnmatchedRequests().getRequests().stream().forEach(System.out::println);

    }

    public String baseUrl() {
        return wireMock.baseUrl();
    }

    public WireMockServer wireMock() {
        return wireMock;
    }

    private String resource(String resource) {
        String res = new String(resourceRaw(resource), StandardCharsets.UTF_8);
        return res.replaceAll("https://api.github.com", baseUrl());
    }

    /**
     * Reads the file from the /github/ directory on the test classpath; an IOException is rethrown
     * unchecked so the stub setup stays free of checked exceptions.
     */
    private byte[] resourceRaw(String resource) {
        try {
            return StreamUtil.streamToByteArray(this.getClass().getResourceAsStream("/github/"  + resource));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * WireMock's verify throws if no POST to the check-runs path had a body containing the given
     * text.
     */
    public void verifyCheckRunCreatedContaining(String expected) {
        wireMock.verify(postRequestedFor(urlEqualTo("/repos/octocat/Hello-World/check-runs")).withRequestBody(containing(expected)));
    }

    public void verifyCommentCreatedContainingText(String expected) {
        wireMock.verify(postRequestedFor(urlEqualTo("/repos/octocat/Hello-World/issues/0/comments")).withRequestBody(containing(expected)));
    }

    public void verifyNoCommentsCreated() {
        // Passes only if not a single POST reached the comments path.
        wireMock.verify(exactly(0), postRequestedFor(urlEqualTo("/repos/octocat/Hello-World/issues/0/comments")));
    }

    /**
     * Writes or overwrites github.json in baseDir; for pr=42 and sha "FF" the content is {
     * 'pull_request': {'number': 42, 'head' : { 'sha': 'FF' } } }.
     */
    public Path createPayloadFile(Path baseDir, int pr, String sha) throws IOException {
        Path file = baseDir.resolve("github.json");
        String contents ="{ 'pull_request': {'number': "  + pr + ", 'head' : { 'sha': '" + sha + "' } } }";
        Files.write(file,contents.getBytes(StandardCharsets.UTF_8));
        return file;
    }



}
