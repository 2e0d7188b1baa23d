/*
 * Checks against a WireMock stub that PRUploader, driving the Cloud client, reads existing
 * comments across two pages by following the next link. It deletes the comment whose annotation is
 * no longer reported, leaves the still-reported one alone, and posts the new annotation plus a
 * summary comment. Each test gets a fresh stub on a dynamic port, started before it and stopped
 * after it.
 */
package com.sylador.pitest.bitbucket.api;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.delete;
import static com.github.tomakehurst.wiremock.client.WireMock.deleteRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.equalTo;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.matchingJsonPath;
import static com.github.tomakehurst.wiremock.client.WireMock.okJson;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;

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

class BitBucketCloudTest {

  /**
   * The pull request path for workspace ws, repo and id 7, matching the credentials built in the
   * test.
   */
  static final String PR = "/repositories/ws/repo/pullrequests/7";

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
  void deletesStaleCommentsAcrossPagesAndPostsNewOnes() throws Exception {
    SourceAnnotation kept = annotation("src/Kept.java", 3);
    SourceAnnotation stale = annotation("src/Gone.java", 5);
    // The first page must be requested with exactly this query. Its next field is an absolute URL
    // on the stub, which the client must follow.
    wireMock.stubFor(get(urlEqualTo(PR + "/comments?q=deleted=false"))
        .willReturn(okJson("{\"values\":[" + comment(1, stale) + "],\"next\":\"" + wireMock.baseUrl() + PR + "/comments?page=2\"}")));
    // The kept comment sits only on page two, so skipping that page would make the uploader post
    // it again and raise the post count to three.
    wireMock.stubFor(get(urlEqualTo(PR + "/comments?page=2"))
        .willReturn(okJson("{\"values\":[" + comment(2, kept) + "]}")));
    wireMock.stubFor(delete(urlEqualTo(PR + "/comments/1")).willReturn(aResponse().withStatus(204)));
    wireMock.stubFor(post(urlEqualTo(PR + "/comments")).willReturn(aResponse().withStatus(201)));

    // The trailing slash on the base URL exercises the credentials' slash stripping. The request
    // paths must still match the stubs exactly.
    BitBucketCredentials credentials = new BitBucketCredentials(new BearerAuth("t"), "ws", "repo", 7, wireMock.baseUrl() + "/");
    new PRUploader(EncodeStyle.LINK).execute(BitBucketCloud.connect(credentials, ToolLogger.noLogging()),
        List.of(kept, annotation("src/New.java", 8)), "summary", false);

    wireMock.verify(deleteRequestedFor(urlEqualTo(PR + "/comments/1")));
    wireMock.verify(1, postRequestedFor(urlEqualTo(PR + "/comments"))
        .withRequestBody(matchingJsonPath("$.inline.path", equalTo("src/New.java")))
        .withRequestBody(matchingJsonPath("$.inline.from", equalTo("8"))));
    // The summary goes as a body holding only raw content, with no inline part.
    wireMock.verify(1, postRequestedFor(urlEqualTo(PR + "/comments"))
        .withRequestBody(equalTo("{\"content\":{\"raw\":\"summary\"}}")));
    // Exactly two posts, the new annotation and the summary, prove that the kept annotation was
    // matched and not posted again.
    wireMock.verify(2, postRequestedFor(urlEqualTo(PR + "/comments")));
  }

  /**
   * Builds Cloud comment JSON whose raw text is the encoder's output for the annotation, so it
   * matches what the uploader produces for the same annotation. Newlines are escaped to keep the
   * JSON string literal valid.
   */
  private static String comment(int id, SourceAnnotation a) {
    String raw = new AnnotationEncoder(EncodeStyle.LINK).encode(a).replace("\n", "\\n");
    return "{\"id\":" + id + ",\"content\":{\"raw\":\"" + raw + "\"},\"inline\":{\"path\":\"" + a.getFile()
        + "\",\"from\":" + a.getLine() + ",\"to\":null},\"deleted\":false}";
  }

  /**
   * A fixture that varies only by file and line. Title, message and the WARNING level are the same
   * for all.
   */
  static SourceAnnotation annotation(String file, int line) {
    SourceAnnotation a = new SourceAnnotation();
    a.setFile(file);
    a.setLine(line);
    a.setTitle("t");
    a.setMessage("m");
    a.setAnnotationLevel(AnnotationLevel.WARNING);
    return a;
  }
}
