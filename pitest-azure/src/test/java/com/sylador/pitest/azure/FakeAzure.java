/*
 * Wraps a WireMock server that imitates the Azure DevOps pull request thread endpoints for tests.
 * start stubs one project path with pull request 1: a GET of the thread listing returns a
 * classpath fixture, and any DELETE or POST gets status 204. The stored repoSlug and pr let the
 * verify methods rebuild the exact URLs the stubs use, so configureProject must run before any
 * verification.
 */
package com.sylador.pitest.azure;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.sylador.pitest.pr.model.CommentId;

import java.io.IOException;

import org.pitest.util.StreamUtil;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.delete;
import static com.github.tomakehurst.wiremock.client.WireMock.deleteRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.exactly;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;

public class FakeAzure {

  /**
   * A dynamic port avoids clashes between runs; callers must read baseUrl after start to reach it.
   */
  WireMockServer wireMock = new WireMockServer(wireMockConfig().dynamicPort());

  /**
   * Set by configureProject and read by the verify methods; a verification made before
   * configuration would build URLs containing null.
   */
  String repoSlug;
  int pr;

  public void start() {
    wireMock.start();

    configureProject("/TEST/_apis/git/repositories/testrepo", 1);
  }

  public void stop() {
    wireMock.stop();
    // Prints requests no stub matched, which shows URL mismatches that otherwise surface only as
    // failed assertions.
    wireMock.findUnmatchedRequests().getRequests().stream().forEach(System.out::println);
  }

  public String baseUrl() {
    return wireMock.baseUrl();
  }

  public void configureProject(String repoSlug, int pr) {
    this.repoSlug = repoSlug;
    this.pr = pr;

    // The URL string includes the api-version query, so the request must carry exactly this path
    // and query to receive the fixture.
    wireMock.stubFor(get(repoSlug + "/pullRequests/" + pr + "/threads?api-version=6.0")
        .willReturn(aResponse().withBody(resource("list_threads.json")).withStatus(200)));

    // Catch-all stubs accept writes to any URL, so these requests always succeed and only the
    // verify methods check where they went.
    wireMock.stubFor(delete(anyUrl()).willReturn(aResponse().withStatus(204)));
    wireMock.stubFor(post(anyUrl()).willReturn(aResponse().withStatus(204)));

  }

  public void verifyFirstCommentDeleted(CommentId id) {
    // Fails unless exactly one DELETE reached comment 1 of the thread with the given id.
    wireMock.verify(exactly(1),
        deleteRequestedFor(urlEqualTo(repoSlug + "/pullRequests/" + pr + "/threads/" + id.id() + "/comments/1?api-version=6.0")));
  }

  public void verifyCommentJsonContains(String s) {
    wireMock.verify(postRequestedFor(urlEqualTo(threadsUrl())).withRequestBody(containing(s)));
  }

  public void verifyNoCommentsContain(String s) {
    wireMock.verify(exactly(0),
        postRequestedFor(urlEqualTo(threadsUrl())).withRequestBody(containing(s)));
  }

  private byte[] resource(String resource) {
    try {
      // Fixtures are read from the azure folder on the test classpath; an IOException is rethrown
      // unchecked.
      return StreamUtil.streamToByteArray(getClass().getResourceAsStream("/azure/" + resource));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private String threadsUrl() {
    return repoSlug + "/pullRequests/" + pr + "/threads?api-version=6.0";
  }
}
