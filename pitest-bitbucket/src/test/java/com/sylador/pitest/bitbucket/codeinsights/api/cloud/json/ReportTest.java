/*
 * Round-trips a Report with one Data entry through the shared configured Jackson mapper. It checks
 * that every field survives the trip, including the snake_case logo_url and report_type
 * properties.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.cloud.json;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sylador.pitest.bitbucket.api.json.ConfiguredMapper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ReportTest {

  @Test
  void serialisedAndDeserialises() throws JsonProcessingException {
    Report report = new Report();
    report.setLogo_url("http://example.com/logo.png");
    report.setDetails("Some details");
    report.setTitle("Some title");
    report.setReport_type("Some type");

    Data data = new Data();
    data.setTitle("Some data");
    data.setType("Some type");
    data.setValue(1);

    report.setData(Arrays.asList(data));

    String json = ConfiguredMapper.mapper().writeValueAsString(report);
    Report deserialised = ConfiguredMapper.mapper().readValue(json, Report.class);

    // The recursive comparison checks field by field, so the nested Data list is matched by
    // content rather than by identity.
    assertThat(deserialised).usingRecursiveComparison().isEqualTo(report);
  }
}
