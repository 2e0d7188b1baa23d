/*
 * Verifies the server variant of the insights client against the same mocked credentials and HTTP
 * client that the cloud test uses. It differs mainly in URL layout: the path runs through the
 * insights latest endpoint. The workspace value fills the projects segment and the repository slug
 * fills the repos segment. The commit hash and the report key passed first to the constructor
 * follow.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.server;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sylador.pitest.summary.json.SimplifiedResult;
import com.sylador.pitest.bitbucket.api.BitBucketCredentials;
import com.sylador.pitest.pr.ToolLogger;
import com.sylador.pitest.pr.http.SimpleHttpClient;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.pitest.mutationtest.DetectionStatus;

class BitBucketServerInsightsTest {

  ToolLogger log = Mockito.mock(ToolLogger.class);
  BitBucketCredentials credentials = Mockito.mock(BitBucketCredentials.class);
  SimpleHttpClient httpClient = Mockito.mock(SimpleHttpClient.class);
  /**
   * The constructor takes the report key, credentials, commit hash, logger and a flag, which is
   * held at true for every test here.
   */
  BitBucketServerInsights underTest =
      new BitBucketServerInsights("com.arcmutate", credentials, "hash", log, true);

  @BeforeEach
  void setUp() {
    // All requests go through the client that connect returns, so verifying this mock captures
    // every PUT and POST made.
    when(credentials.connect(any())).thenReturn(httpClient);
    when(credentials.baseUrl()).thenReturn("https://example");
    when(credentials.workspace()).thenReturn("workspace");
    when(credentials.repoSlug()).thenReturn("repo");
  }

  @Test
  void createsInsightsReport() {
    underTest.createReport("title", "details", 1L, 2L);

    // The report is created with PUT at a path using the plural commits segment, and the body must
    // name the title, the details and both mutant-count labels.
    verify(httpClient)
        .put(
            eq(
                "https://example/insights/latest/projects/workspace/repos/repo/commits/hash/reports/com.arcmutate"),
            argThat(
                argument ->
                    argument.contains("title")
                        && argument.contains("details")
                        && argument.contains("Surviving mutants")
                        && argument.contains("Killed mutants")));
  }

  @Test
  void addsAnnotationsInBatches() {
    SimplifiedResult result = new SimplifiedResult();
    result.setDescription("description");
    result.setStatus(DetectionStatus.SURVIVED);
    // Two hundred identical survivors must reach the annotations path in exactly two POST calls
    // rather than one large request.
    List<SimplifiedResult> results =
        IntStream.range(0, 200).mapToObj(i -> result).collect(Collectors.toList());

    underTest.addAnnotations(results);

    verify(httpClient, times(2))
        .post(
            eq(
                "https://example/insights/latest/projects/workspace/repos/repo/commits/hash/reports/com.arcmutate/annotations"),
            any());
  }
}
