/*
 * Immutable holder for the values needed to reach one GitLab merge request: the project, an access
 * token, the request's internal id and the server base URL, each returned unchanged by its
 * accessor.
 */
package com.sylador.pitest.gitlab;

public class GitlabCredentials {

    private final String project;
    private final String token;
    private final Integer mergeRequest;
    private final String baseUrl;

    public GitlabCredentials(String project, String token, Integer mergeRequest, String baseUrl) {
        this.project = project;
        this.token = token;
        this.mergeRequest = mergeRequest;
        this.baseUrl = baseUrl;
    }

    public String project() {
        return this.project;
    }

    public String token() {
        return this.token;
    }

    public Integer mergeRequestIid() {
        return this.mergeRequest;
    }

    public String baseUrl() {
        return this.baseUrl;
    }

}
