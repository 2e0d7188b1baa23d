/*
 * Runs GithubUploader.execute end to end against FakeGithub and inspects the HTTP requests it
 * sends. Each test starts the fake server, calls execute with token credentials for
 * octocat/Hello-World, a payload, a list of source annotations, a summary text and a flag for
 * removing old summaries, then stops the server. Assertions look at three things: the check-run
 * creation POST, the PATCH to check run 4 that carries the annotations and the conclusion, and the
 * POST and DELETE requests on issue comments. The severity and conclusion tests pin down the
 * mapping from AnnotationLevel to GitHub's annotation levels and overall result.
 */
package com.sylador.pitest.github;

import com.sylador.pitest.annotation.AnnotationLevel;
import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.SourceAnnotationMother;
import com.github.tomakehurst.wiremock.matching.ContentPattern;

import java.io.IOException;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.containing;
import static com.github.tomakehurst.wiremock.client.WireMock.deleteRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.notMatching;
import static com.github.tomakehurst.wiremock.client.WireMock.patchRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static java.util.Arrays.asList;

class GithubUploaderTest {


    /**
     * JUnit creates a new test instance for each test method, so every test gets its own uploader
     * and its own fake server.
     */
    GithubUploader underTest = new GithubUploader();
    FakeGithub github = new FakeGithub();

    /**
     * The server has to be running before execute is called, because makeCredentials reads its
     * base URL.
     */
    @BeforeEach
    void mockGithub() {
        github.start();

    }

    @AfterEach
    void cleanUp() {
        github.stop();
    }


    @Test
    void createsCheckRunsAndComments() throws IOException {
        // The final argument false means old summary comments are not removed; the summary text
        // should become a new PR comment.
        underTest.execute(makeCredentials(), payload("FFAABB"), Collections.emptyList(), "No mutations were possible", false);

        // The payload's SHA has to appear as head_sha in the JSON sent when the check run is
        // created.
        github.verifyCheckRunCreatedContaining("\"head_sha\":\"FFAABB\"");
        github.verifyCommentCreatedContainingText("No mutations were possible");

    }

    @Test
    void doesNotCreateCommentsWhenSummaryEmpty() throws IOException {
        // With an empty summary the uploader must skip posting a comment altogether.
        underTest.execute(makeCredentials(), payload("FFAABB"), Collections.emptyList(), "", false);

        github.verifyNoCommentsCreated();
    }

    @Test
    void removesMarkdownBulletsFromAnnotationDescriptions() throws IOException {
        SourceAnnotation warning = SourceAnnotationMother.anAnnotation();
        warning.setAnnotationLevel(AnnotationLevel.WARNING);
        // A message made of two markdown bullet lines, used to check that the "* " markers are
        // stripped while the text stays.
        warning.setMessage("* bullet point one\n* bullet point two");


        underTest.execute(makeCredentials(), payload(), asList(warning), "", false);

        verifyAnnotationsContain("bullet point one");
        verifyAnnotationsContain("bullet point two");
        // The regex fails if a "* " marker is still in front of the second bullet's text anywhere
        // in the PATCH body.
        verifyAnnotationsMatch(notMatching(".*\\* bullet point two.*"));
    }

    @Test
    void mapsWarningsToGithubWarnings() throws IOException {
        SourceAnnotation warning = SourceAnnotationMother.anAnnotation();
        warning.setAnnotationLevel(AnnotationLevel.WARNING);

        underTest.execute(makeCredentials(), payload(), asList(warning), "", false);

        // Mapping under test: WARNING becomes warning, INFO becomes notice, ERROR becomes failure.
        verifyAnnotationsContain("\"annotation_level\":\"warning\"");
    }

    @Test
    void mapsInfoToGithubNotices() throws IOException {
        SourceAnnotation info = SourceAnnotationMother.anAnnotation();
        info.setAnnotationLevel(AnnotationLevel.INFO);

        underTest.execute(makeCredentials(), payload(), asList(info), "", false);

        verifyAnnotationsContain("\"annotation_level\":\"notice\"");
    }

    @Test
    void mapsErrorsToGithubFailures() throws IOException {
        SourceAnnotation error = SourceAnnotationMother.anAnnotation();
        error.setAnnotationLevel(AnnotationLevel.ERROR);

        underTest.execute(makeCredentials(), payload(), asList(error), "", false);

        verifyAnnotationsContain("\"annotation_level\":\"failure\"");
    }

    @Test
    void conclusionIsSuccessWhenNoFailuresOrWarnings() throws IOException {
        SourceAnnotation info = SourceAnnotationMother.anAnnotation();
        info.setAnnotationLevel(AnnotationLevel.INFO);

        underTest.execute(makeCredentials(), payload(), asList(info), "", false);

        // With only INFO annotations the check run is finished with conclusion success.
        verifyAnnotationsContain("\"conclusion\":\"success\"");
    }

    @Test
    void conclusionIsNeutralWhenWarningsPresent() throws IOException {
        SourceAnnotation info = SourceAnnotationMother.anAnnotation();
        info.setAnnotationLevel(AnnotationLevel.INFO);

        SourceAnnotation warning = SourceAnnotationMother.anAnnotation();
        warning.setAnnotationLevel(AnnotationLevel.WARNING);

        underTest.execute(makeCredentials(), payload(), asList(info, warning), "", false);

        // One WARNING among otherwise INFO annotations downgrades the conclusion to neutral.
        verifyAnnotationsContain("\"conclusion\":\"neutral\"");
    }

    @Test
    void conclusionIsFailureWhenErrorsPresent() throws IOException {
        GithubCredentials cred = makeCredentials();

        SourceAnnotation info = SourceAnnotationMother.anAnnotation();
        info.setAnnotationLevel(AnnotationLevel.INFO);

        SourceAnnotation warning = SourceAnnotationMother.anAnnotation();
        warning.setAnnotationLevel(AnnotationLevel.WARNING);

        SourceAnnotation error = SourceAnnotationMother.anAnnotation();
        error.setAnnotationLevel(AnnotationLevel.ERROR);

        underTest.execute(cred, payload(), asList(info, warning, error), "", false);

        // An ERROR outweighs warnings and infos, so the conclusion is failure.
        verifyAnnotationsContain("\"conclusion\":\"failure\"");
    }


    @Test
    void removesOldSummariesWhenFlagSet() throws IOException {
        // The flag true asks execute to delete earlier summary comments before posting the new
        // one.
        underTest.execute(makeCredentials(), payload("FFAABB"), Collections.emptyList(), "No mutations were possible", true);

        // Expects a DELETE for comment id 2, one of the comments served by the stubbed comment
        // listing.
        verifyCommentDeleted(2);
    }


    private GithubCredentials makeCredentials() {
        GithubAuth auth = new TokenAuth("token");
        // The repository name and base URL have to match FakeGithub's stubbed paths, or requests
        // would go unmatched.
        return new GithubCredentials(auth, "octocat/Hello-World", github.wireMock().baseUrl());
    }

    private GithubPayload payload() {
        return payload("SHA");
    }

    private GithubPayload payload(String sha) {

        // Every payload uses PR number 1; only the SHA changes between tests.
        return new GithubPayload(sha, 1);
    }



    private void verifyAnnotationsContain(String content) {
        verifyAnnotationsMatch(containing(content));
    }

    /**
     * Checks the body of the PATCH to check run 4, the path FakeGithub stubs for updating a check
     * run.
     */
    private void verifyAnnotationsMatch(ContentPattern<String> match) {
        github.wireMock().verify(patchRequestedFor(urlEqualTo("/repos/octocat/Hello-World/check-runs/4")).withRequestBody(match));
    }

    private void verifyCommentDeleted(int id) {
        // Reads the server through the package-visible field rather than the wireMock() accessor;
        // both refer to the same server.
        github.wireMock.verify(deleteRequestedFor(urlEqualTo("/repos/octocat/Hello-World/issues/comments/" + id)));
    }


}
