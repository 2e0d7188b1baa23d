/*
 * Verifies the paths and payloads that the cloud variant of the insights client sends through the
 * HTTP client obtained from the credentials. Both the credentials and that client are mocks, so
 * the tests see only which paths are hit, with what body and how often. The expected path joins
 * the base URL, workspace, repository slug, commit hash and the report key passed first to the
 * constructor.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.cloud;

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

class BitBucketCloudInsightsTest {

  ToolLogger log = Mockito.mock(ToolLogger.class);
  BitBucketCredentials credentials = Mockito.mock(BitBucketCredentials.class);
  SimpleHttpClient httpClient = Mockito.mock(SimpleHttpClient.class);
  /**
   * The constructor takes the report key, credentials, commit hash, logger and a flag, which is
   * set to true for every test here.
   */
  BitBucketCloudInsights underTest =
      new BitBucketCloudInsights("com.arcmutate", credentials, "hash", log, true);

  @BeforeEach
  void setUp() {
    // Every request goes through the client that connect returns, so stubbing it with the mock
    // lets the tests capture all HTTP traffic.
    when(credentials.connect(any())).thenReturn(httpClient);
    when(credentials.baseUrl()).thenReturn("https://example");
    when(credentials.workspace()).thenReturn("workspace");
    when(credentials.repoSlug()).thenReturn("repo");
  }

  @Test
  void createsInsightsReport() {
    underTest.createReport("title", "details", 1L, 2L);

    // The report is sent with PUT, and its JSON body must contain the given title and details plus
    // the labels for surviving and killed counts.
    verify(httpClient)
        .put(
            eq("https://example/repositories/workspace/repo/commit/hash/reports/com.arcmutate"),
            argThat(
                argument -> argument.contains("title") && argument.contains("details")
                    && argument.contains("Surviving mutants") && argument.contains("Killed mutants")
            )
        );
  }

  @Test
  void addsAnnotationsInBatches() {
    SimplifiedResult result = new SimplifiedResult();
    result.setDescription("description");
    result.setStatus(DetectionStatus.SURVIVED);
    // 200 copies of one surviving mutant must reach the annotations path in exactly two POST
    // calls, which shows they are split into batches rather than sent in one request.
    List<SimplifiedResult> results =
        IntStream.range(0, 200).mapToObj(i -> result).collect(Collectors.toList());

    underTest.addAnnotations(results);

    verify(httpClient, times(2))
        .post(eq("https://example/repositories/workspace/repo/commit/hash/reports/com.arcmutate/annotations"),
            any());
  }
}
