/*
 * Runs a WireMock HTTP server that imitates the GitLab v4 REST endpoints for merge request 1 of a
 * project, so tests can run code against it and then check which requests arrived. Call start
 * before use and stop afterwards; configureProject registers stubs for reading the merge request,
 * posting notes, and listing, creating, resolving and deleting discussions. Discussions built by
 * createDiscussion are kept in memory, and each addition re-stubs the discussions GET so its JSON
 * body holds the whole list. The verify methods assert request counts and bodies against URLs
 * fixed to the project "myProject".
 */
package com.sylador.pitest.gitlab;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.github.tomakehurst.wiremock.core.WireMockConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.gitlab4j.api.models.Discussion;
import org.gitlab4j.api.models.Note;
import org.gitlab4j.api.utils.JacksonJson;
import org.pitest.util.StreamUtil;

public class FakeGitlab {

  /**
   * Incremented for every note built, so notes across all discussions get distinct ids starting at
   * 0.
   */
  private int noteId = 0;

  /**
   * Shared by createDiscussion and updateDiscussions; it is serialized whole into the stubbed
   * discussions response.
   */
  private final List<Discussion> discussions = new ArrayList<>();

  JacksonJson jackson = new JacksonJson();

  WireMockServer wireMock =
      new WireMockServer(WireMockConfiguration.wireMockConfig().dynamicPort());


  public void start() {
    wireMock.start();
  }

  public void stop() {
    wireMock.stop();
    // Prints each recorded request that matched no stub, which shows endpoints a test left
    // unconfigured.
    wireMock.findUnmatchedRequests().getRequests().stream().forEach(System.out::println);
  }

  public void configureProject(String project) {
    wireMock.stubFor(
        WireMock.get("/api/v4/projects/" + project + "/merge_requests/1")
            .willReturn(
                WireMock.aResponse()
                    .withHeader("Content-Type", "application/json")
                    .withBody(resource("merge-request.json"))));

    // Until createDiscussion is called, this stub returns an empty JSON list.
    updateDiscussions(project);

    wireMock.stubFor(
        WireMock.post("/api/v4/projects/" + project + "/merge_requests/1/notes")
            .willReturn(WireMock.aResponse().withStatus(201)));

    // Any id after /discussions/ matches, so resolving any discussion gets 201.
    wireMock.stubFor(
        WireMock.put(WireMock.urlPathMatching("/api/v4/projects/" + project + "/merge_requests/1/discussions/.*"))
            .willReturn(WireMock.aResponse().withStatus(201)));

    wireMock.stubFor(
        WireMock.post(WireMock.urlPathMatching("/api/v4/projects/" + project + "/merge_requests/1/discussions"))
            .willReturn(WireMock.aResponse().withStatus(201)));

    // The pattern matches both the collection path and paths of single discussions.
    wireMock.stubFor(
        WireMock.delete(WireMock.urlPathMatching("/api/v4/projects/" + project + "/merge_requests/1/discussions.*"))
            .willReturn(WireMock.aResponse().withStatus(200)));
  }

  /**
   * Each text becomes one note; for example, the first call with two texts yields notes with ids 0
   * and 1.
   */
  public Discussion createDiscussion(String project, String id, String... noteText) {
    List<Note> notes = Arrays.stream(noteText).map(this::aNote).collect(Collectors.toList());
    Discussion d = new Discussion();
    d.setId(id);
    d.setIndividualNote(false);
    d.setNotes(notes);
    discussions.add(d);
    updateDiscussions(project);
    return d;
  }

  public void updateDiscussions(String project) {
    // WireMock gives precedence to the most recently added matching stub, so each call replaces
    // the earlier discussions response.
    wireMock.stubFor(
        WireMock.get(WireMock.urlPathMatching("/api/v4/projects/" + project + "/merge_requests/1/discussions.*"))
            .willReturn(
                WireMock.aResponse()
                    .withHeader("Content-Type", "application/json")
                    .withBody(jackson.marshal(discussions))));
  }

  private Reader readerFor(String s) {
    return new InputStreamReader(new ByteArrayInputStream(resource(s)));
  }

  private Note aNote(String text) {
    Note note = aNote();
    note.setBody(text);
    note.setId(noteId++);
    return note;
  }

  private Note aNote() {
    try {
      // Each note is parsed afresh from the template, so changing one note leaves the others
      // untouched.
      return jackson.unmarshal(Note.class, readerFor("template/note.json"));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private byte[] resource(String resource) {
    try {
      // Resources are read from the classpath under /gitlab-api/; an IOException is rethrown
      // unchecked.
      return StreamUtil.streamToByteArray(
          this.getClass().getResourceAsStream("/gitlab-api/" + resource));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String baseUrl() {
    return wireMock.baseUrl();
  }

  public WireMockServer wireMock() {
    return wireMock;
  }

  public void verifyNoNotesCreated() {
    wireMock.verify(
        WireMock.exactly(0),
        WireMock.postRequestedFor(WireMock.urlEqualTo("/api/v4/projects/myProject/merge_requests/1/notes")));
  }

  public void verifyCreatesSummaryWithText(String expected) {
    wireMock.verify(
        WireMock.postRequestedFor(WireMock.urlEqualTo("/api/v4/projects/myProject/merge_requests/1/notes"))
            .withRequestBody(WireMock.containing(expected)));
  }

  public void verifyCreatesDiscussionWithText(String expected) {
    wireMock.verify(
        WireMock.postRequestedFor(WireMock.urlEqualTo("/api/v4/projects/myProject/merge_requests/1/discussions"))
            .withRequestBody(WireMock.containing(expected)));
  }

  public void verifyDoesNotCreateDiscussionWithText(String text) {
    wireMock.verify(
        WireMock.exactly(0),
        WireMock.postRequestedFor(WireMock.urlEqualTo("/api/v4/projects/myProject/merge_requests/1/discussions"))
            .withRequestBody(WireMock.containing(text)));
  }

  public void verifyDoesNotCreateSummary() {
    wireMock.verify(
        WireMock.exactly(0),
        WireMock.postRequestedFor(WireMock.urlEqualTo("/api/v4/projects/myProject/merge_requests/1/notes")));
  }

  /**
   * The discussion id is placed into a regex path, and the check passes only when no PUT matched
   * it.
   */
  public void verifyDoesNotResolveDiscussion(String discussion) {
    wireMock.verify(
        WireMock.exactly(0),
        WireMock.putRequestedFor(WireMock.urlPathMatching("/api/v4/projects/myProject/merge_requests/1/discussions/" + discussion)));
  }

  public void verifyResolvesDiscussion(String discussion) {
    wireMock.verify(
        WireMock.putRequestedFor(WireMock.urlPathMatching("/api/v4/projects/myProject/merge_requests/1/discussions/" + discussion)));
  }
}
