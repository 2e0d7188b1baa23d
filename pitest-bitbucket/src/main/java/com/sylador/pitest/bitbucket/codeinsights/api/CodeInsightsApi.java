/*
 * The steps a code-insights backend offers: clear the report, create it with mutant counts, then
 * attach annotations.
 */
package com.sylador.pitest.bitbucket.codeinsights.api;

import com.sylador.pitest.summary.json.SimplifiedResult;

import java.util.List;

public interface CodeInsightsApi {

    void createReport(String title, String details, long survived, long killed);

    void deleteReport();

    void addAnnotations(List<SimplifiedResult> results);
}
