/*
 * Turns a mutation summary into a code-insights upload. It collects undetected mutants as
 * annotations and counts the detected and undetected mutants. It then drives the given API to
 * clear the report, recreate it with those counts and attach the annotations.
 */
package com.sylador.pitest.bitbucket.codeinsights.api;

import com.sylador.pitest.summary.json.MutationsDocument;
import com.sylador.pitest.summary.json.SimplifiedClassResult;
import com.sylador.pitest.summary.json.SimplifiedResult;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CodeInsightsUploader {

    public CodeInsightsUploader() {

    }

    public void execute(CodeInsightsApi api, String title, MutationsDocument mutationsDocument) throws IOException {

        // Only the first 1000 undetected mutants, taken in class order, become annotations, while
        // the counts below still cover every mutant.
        List<SimplifiedResult> annotations = mutationsDocument.getClassResults().stream()
                .flatMap(this::toAnnotations)
                .limit(1000)
                .collect(Collectors.toList());

        long survived = mutationsDocument.getClassResults().stream()
                .flatMap(r -> r.getResults().stream().filter(s -> !s.getStatus().isDetected()))
                .count();

        long killed = mutationsDocument.getClassResults().stream()
                .flatMap(r -> r.getResults().stream().filter(s -> s.getStatus().isDetected()))
                .count();

        // Deleting before creating clears any earlier report under the same key, so the
        // annotations land on the fresh report.
        api.deleteReport();
        api.createReport(title, "Annotations show mutants not killed by any test.", survived, killed);

        api.addAnnotations(annotations);

    }


    private Stream<SimplifiedResult> toAnnotations(SimplifiedClassResult simplifiedClassResult) {

        return simplifiedClassResult.getResults().stream()
                .filter(r -> !r.getStatus().isDetected());

    }

}
