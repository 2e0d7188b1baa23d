/*
 * Getter and setter bean for a Cloud report. The type and logo fields keep their snake_case names
 * for the JSON mapping.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.cloud.json;

import java.util.List;

/**
 * A Cloud Code Insights report. Field names follow the JSON property names.
 */
public class Report {

    private String title;

    private String details;

    private String report_type;

    private String logo_url;

    /**
     * Null until it is set. Unlike the comment page beans, it does not start as an empty list, so
     * readers must handle null.
     */
    private List<Data> data;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getReport_type() {
        return report_type;
    }

    public void setReport_type(String report_type) {
        this.report_type = report_type;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }
}
