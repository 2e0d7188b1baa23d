/*
 * Exercises the uploader that pushes a mutation summary to a mocked insights API. The uploader
 * clears any earlier report, creates a new one carrying mutant counts, and attaches annotations
 * for undetected mutants. Each test builds a MutationsDocument from class entries that hold one
 * result each, then checks only the calls recorded on the mock.
 */
package com.sylador.pitest.bitbucket.codeinsights.api;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.pitest.mutationtest.DetectionStatus.NO_COVERAGE;
import static org.pitest.mutationtest.DetectionStatus.SURVIVED;

import com.sylador.pitest.summary.json.MutationsDocument;
import com.sylador.pitest.summary.json.SimplifiedClassResult;
import com.sylador.pitest.summary.json.SimplifiedResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.DetectionStatus;

class CodeInsightsUploaderTest {

  @Test
  void deletesAnyExistingReports() throws IOException {
    CodeInsightsUploader underTest = new CodeInsightsUploader();
    CodeInsightsApi api = mock(CodeInsightsApi.class);
    MutationsDocument doc = new MutationsDocument();

    underTest.execute(api, "title", doc);

    // An empty document still triggers deletion, so a stale report is removed even when nothing
    // new is uploaded.
    verify(api).deleteReport();
  }

  @Test
  void uploadsSurvivingMutants() throws IOException {
    CodeInsightsUploader underTest = new CodeInsightsUploader();
    CodeInsightsApi api = mock(CodeInsightsApi.class);
    MutationsDocument doc = new MutationsDocument();
    // Three classes with one mutant each: SURVIVED and NO_COVERAGE both count as undetected, while
    // KILLED does not.
    List<SimplifiedClassResult> mutants =
        Arrays.asList(
            aClassResult(SURVIVED), aClassResult(NO_COVERAGE), aClassResult(DetectionStatus.KILLED));

    doc.setClassResults(mutants);

    underTest.execute(api, "title", doc);

    // The expected counts follow from that mix: 2 undetected (survived plus no coverage) and 1
    // killed; the title and details strings are not checked.
    verify(api).createReport(anyString(), anyString(), eq(2L), eq(1L));
    // Only the two undetected mutants become annotations, and the killed one is left out.
    verify(api).addAnnotations(argThat(argument -> argument.size() == 2));
  }

  @Test
  void uploadsAtMost1000Mutants() throws IOException {
    CodeInsightsUploader underTest = new CodeInsightsUploader();
    CodeInsightsApi api = mock(CodeInsightsApi.class);
    MutationsDocument doc = new MutationsDocument();
    // 1001 survivors, one more than the number of annotations allowed through.
    List<SimplifiedClassResult> mutants =
        IntStream.range(0, 1001)
            .mapToObj(i -> aClassResult(SURVIVED))
            .collect(Collectors.toList());

    doc.setClassResults(mutants);

    underTest.execute(api, "title", doc);

    verify(api).createReport(anyString(), anyString(), eq(1001L), eq(0L));
    // The report count still reflects all 1001 survivors, while the annotation list is cut to the
    // first 1000.
    verify(api).addAnnotations(argThat(argument -> argument.size() == 1000));
  }

  /**
   * Fixed file, class, method, mutator and id values mean that entries built here differ only in
   * status.
   */
  private SimplifiedClassResult aClassResult(DetectionStatus status) {
    SimplifiedResult sr = new SimplifiedResult();
    sr.setFilename("File.java");
    sr.setMutatedClass("Foo");
    sr.setDescription("Description");
    sr.setStatus(status);
    sr.setMutator("aMutator");
    sr.setMethodName("aMethod");
    sr.setId("x");

    return new SimplifiedClassResult(Arrays.asList(sr));
  }
}
