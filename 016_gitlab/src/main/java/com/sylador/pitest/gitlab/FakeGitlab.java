package com.sylador.pitest.gitlab;

import com.github.tomakehurst.wiremock.WireMockServer;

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

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.delete;
import static com.github.tomakehurst.wiremock.client.WireMock.exactly;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.put;
import static com.github.tomakehurst.wiremock.client.WireMock.putRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathMatching;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;

public class FakeGitlab {

    /**
     * Incremented for every note made, so note ids are unique across all discussions, starting at
     * 0.
     */
    private long noteId = 0;
    private final List<Discussion> discussions = new ArrayList<>();

    JacksonJson jackson = new JacksonJson();

    /**
     * A dynamic port avoids clashes between servers; callers must read the chosen port through
     * baseUrl().
     */
    WireMockServer wireMock = new WireMockServer(wireMockConfig().dynamicPort());

    public void start() {
        wireMock.start();
    }

    public void stop() {
        wireMock.stop();
        // The request journal is still readable after stop, so any call that no stub matched is
        // printed, showing which endpoint the fake lacks.
        wireMock.findUnmatchedRequests().getRequests().stream().forEach(System.out::println);
    }

    public void configureProject(String project) {
        wireMock.stubFor(get("/api/v4/projects/"+project+"/merge_requests/1")
                        .willReturn(aResponse()
                                .withHeader("Content-Type", "application/json")
                                .withBody(resource("merge-request.json"))));

        // Registers the discussions GET, which returns an empty list until createDiscussion adds
        // some.
        updateDiscussions(project);

        wireMock.stubFor(post("/api/v4/projects/"+project+"/merge_requests/1/notes")
                .willReturn(aResponse().withStatus(201)));

        // Any discussion id is accepted here; the resolve checks below inspect which ids were
        // actually PUT.
        wireMock.stubFor(put(urlPathMatching("/api/v4/projects/"+project+"/merge_requests/1/discussions/.*"))
                .willReturn(aResponse().withStatus(201)));

        wireMock.stubFor(post(urlPathMatching("/api/v4/projects/"+project+"/merge_requests/1/discussions"))
                .willReturn(aResponse().withStatus(201)));

        wireMock.stubFor(delete(urlPathMatching("/api/v4/projects/"+project+"/merge_requests/1/discussions.*"))
                .willReturn(aResponse().withStatus(200)));
    }

    /**
     * Seeds an existing discussion, with one note per text, and republishes the list so the next
     * GET returns it.
     */
    public Discussion createDiscussion(String project, String id, String... noteText) {
        List<Note> notes = Arrays.stream(noteText).map(s -> aNote(s)).collect(Collectors.toList());

        Discussion d = new Discussion();
        d.setId(id);
        d.setIndividualNote(false);
        d.setNotes(notes);
        discussions.add(d);

        updateDiscussions(project);

        return d;
    }

    /**
     * The body is marshalled now, so later changes to the list are invisible until this runs
     * again. The newest stub for the same path wins. The trailing ".*" also sends
     * single-discussion paths to the whole list.
     */
    public void updateDiscussions(String project) {
        wireMock.stubFor(get(urlPathMatching("/api/v4/projects/"+project+"/merge_requests/1/discussions.*"))
                .willReturn(aResponse()
                        .withHeader("Content-Type", "application/json")
                        .withBody(jackson.marshal(discussions)))
        );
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

    /**
     * A fresh template object is parsed on each call, so notes never share state.
     */
    private Note aNote() {
        try {
            return jackson.unmarshal(Note.class, readerFor("template/note.json"));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] resource(String resource) {
        try {
            return StreamUtil.streamToByteArray(getClass().getResourceAsStream("/gitlab-api/" + resource));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return wireMock.baseUrl();
    }

    public WireMockServer wireMock() {
        return wireMock;
    }

    /**
     * This and the verifications below use the fixed project "myProject", so they only hold for
     * tests configured with that name.
     */
    public void verifyNoNotesCreated() {
        wireMock.verify(
                exactly(0),
                postRequestedFor(urlEqualTo("/api/v4/projects/myProject/merge_requests/1/notes"))
        );
    }

    public void verifyCreatesSummaryWithText(String expected) {
        wireMock.verify(postRequestedFor(urlEqualTo("/api/v4/projects/myProject/merge_requests/1/notes"))
                .withRequestBody(containing(expected)));
    }

    public void verifyCreatesDiscussionWithText(String expected) {
        wireMock.verify(postRequestedFor(urlEqualTo("/api/v4/projects/myProject/merge_requests/1/discussions"))
                .withRequestBody(containing(expected)));
    }

    public void verifyDoesNotCreateDiscussionWithText(String text) {
        // Passes while other discussions are posted, as long as none of their bodies contains the
        // text.
        wireMock.verify(exactly(0), postRequestedFor(urlEqualTo("/api/v4/projects/myProject/merge_requests/1/discussions"))
                .withRequestBody(containing(text)));
    }

    public void verifyDoesNotCreateSummary() {
        wireMock.verify(
                exactly(0),
                postRequestedFor(urlEqualTo("/api/v4/projects/myProject/merge_requests/1/notes"))
        );
    }

    public void verifyDoesNotResolveDiscussion(String discussion) {
        // The id is inserted into a regex, so characters such as '.' in it match more than the
        // literal id.
        wireMock.verify(exactly(0), putRequestedFor(urlPathMatching("/api/v4/projects/myProject/merge_requests/1/discussions/"+discussion)));
    }

    public void verifyResolvesDiscussion(String discussion) {
        wireMock.verify(putRequestedFor(urlPathMatching("/api/v4/projects/myProject/merge_requests/1/discussions/"+discussion)));
    }

}
