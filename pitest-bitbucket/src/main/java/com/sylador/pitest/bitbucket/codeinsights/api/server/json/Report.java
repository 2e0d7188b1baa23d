/*
 * Server report bean. Unlike the Cloud one, it has no report type, and its logo field is camelCase
 * logoUrl.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.server.json;

import java.util.List;

/**
 * A Server Code Insights report.
 */
public class Report {

    private String title;

    private String details;

    private String logoUrl;

    /**
     * Null until it is set, so readers must handle null.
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

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }
}
