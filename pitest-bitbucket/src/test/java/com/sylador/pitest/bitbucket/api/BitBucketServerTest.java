/*
 * Checks the pull-request upload against a Bitbucket Server REST API mocked by WireMock. Two pages
 * of PR activities are stubbed, holding a resolved comment whose annotation is no longer reported
 * and a comment whose annotation still is. PRUploader then runs over a Bitbucket Server
 * connection, and the test verifies which comments were reopened, deleted and posted. The server
 * is started before and stopped after each test.
 */
package com.sylador.pitest.bitbucket.api;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.deleteRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.github.tomakehurst.wiremock.client.WireMock.equalToJson;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.matchingJsonPath;
import static com.github.tomakehurst.wiremock.client.WireMock.okJson;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.putRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathMatching;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static com.sylador.pitest.bitbucket.api.BitBucketCloudTest.annotation;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.sylador.pitest.annotation.AnnotationLevel;
import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.pr.AnnotationEncoder;
import com.sylador.pitest.pr.EncodeStyle;
import com.sylador.pitest.pr.PRUploader;
import com.sylador.pitest.pr.ToolLogger;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BitBucketServerTest {

  /**
   * Path of pull request 7 in project P, repo repo; it must agree with the project, repo and id
   * given in the credentials, or no stub matches.
   */
  static final String PR = "/rest/api/1.0/projects/P/repos/repo/pull-requests/7";

  WireMockServer wireMock = new WireMockServer(wireMockConfig().dynamicPort());

  @BeforeEach
  void start() {
    wireMock.start();
  }

  @AfterEach
  void stop() {
    wireMock.stop();
  }

  @Test
  void reopensAndDeletesStaleCommentsAcrossPagesAndPostsNewOnes() throws Exception {
    SourceAnnotation kept = annotation("src/Kept.java", 3);
    SourceAnnotation stale = annotation("src/Gone.java", 5);
    SourceAnnotation added = annotation("src/New.java", 8);
    // ERROR level, which the test expects to be posted with severity BLOCKER.
    added.setAnnotationLevel(AnnotationLevel.ERROR);
    // First page: an APPROVED activity that is not a comment, the resolved comment with id 1, and
    // nextPageStart 25, which should make the client fetch the second page with start=25.
    wireMock.stubFor(get(urlEqualTo(PR + "/activities"))
        .willReturn(okJson("{\"values\":[{\"action\":\"APPROVED\"}," + activity(1, stale, true) + "],\"nextPageStart\":25}")));
    wireMock.stubFor(get(urlEqualTo(PR + "/activities?start=25"))
        .willReturn(okJson("{\"values\":[" + activity(2, kept, false) + "],\"isLastPage\":true}")));
    // urlPathMatching ignores the query string, so this one stub answers the PUT, the DELETE with
    // ?version=5 and the POSTs with an empty 200.
    wireMock.stubFor(any(urlPathMatching(PR + "/comments.*")).willReturn(aResponse().withStatus(200)));

    BitBucketCredentials credentials = new BitBucketCredentials(new BasicBitBucketAuth("u", "t"), "P", "repo", 7, wireMock.baseUrl() + "/rest/");
    // Only kept and added are passed, so the comment on src/Gone.java no longer has a matching
    // annotation.
    new PRUploader(EncodeStyle.LINK).execute(BitBucketServer.connect(credentials, ToolLogger.noLogging()),
        List.of(kept, added), "summary", false);

    // That comment is resolved, so it is first reopened using the version given in the activity,
    // 4.
    wireMock.verify(putRequestedFor(urlEqualTo(PR + "/comments/1"))
        .withRequestBody(equalToJson("{\"version\":4,\"threadResolved\":false}")));
    // The delete carries version 5, one past the listed 4, because the reopen is expected to raise
    // the version.
    wireMock.verify(deleteRequestedFor(urlEqualTo(PR + "/comments/1?version=5")));
    wireMock.verify(1, postRequestedFor(urlEqualTo(PR + "/comments"))
        .withRequestBody(matchingJsonPath("$.anchor.path", equalTo("src/New.java")))
        .withRequestBody(matchingJsonPath("$.anchor.line", equalTo("8")))
        .withRequestBody(matchingJsonPath("$.severity", equalTo("BLOCKER"))));
    wireMock.verify(1, postRequestedFor(urlEqualTo(PR + "/comments"))
        .withRequestBody(equalToJson("{\"text\":\"summary\",\"severity\":\"NORMAL\",\"threadResolved\":false}")));
    // Two posts in all, the new annotation and the summary; the comment for kept is already there
    // and is not posted again.
    wireMock.verify(2, postRequestedFor(urlEqualTo(PR + "/comments")));
  }

  private static String activity(int id, SourceAnnotation a, boolean resolved) {
    // Encodes the annotation as the uploader does, so that the comment text matches the uploader's
    // output; raw newlines become the \n escape so the text can sit inside the hand-built JSON
    // string.
    String text = new AnnotationEncoder(EncodeStyle.LINK).encode(a).replace("\n", "\\n");
    return "{\"action\":\"COMMENTED\",\"comment\":{\"id\":" + id + ",\"version\":4,\"text\":\"" + text
        + "\",\"threadResolved\":" + resolved + "},\"commentAnchor\":{\"path\":\"" + a.getFile() + "\",\"line\":" + a.getLine() + "}}";
  }
}
