package com.sylador.pitest.azure;

import com.sylador.pitest.pr.http.SimpleHttpClient;

public class AzureConnection {
    private final String collectionURI;
    private final String project;
    private final String personalAccessToken;
    private final String repo;

    public AzureConnection(String collectionURI, String project, String repo, String personalAccessToken) {
        this.collectionURI = collectionURI;
        this.project = project;
        this.repo = repo;
        this.personalAccessToken = personalAccessToken;
    }

    public String urlBase() {
        // Gives "{collection}/{project}/_apis/git/repositories/{repo}/", whether or not the
        // collection URI ends with "/" (Azure's SYSTEM_COLLECTIONURI does). The trailing slash is
        // needed because AzureApi appends "pullRequests/" directly.
        String collection = collectionURI.endsWith("/") ? collectionURI : collectionURI + "/";
        return collection + project + "/_apis/git/repositories/" + repo + "/";
    }

    public SimpleHttpClient connect() {
        // Basic auth carries only the personal access token. A new client is made on every call.
        return SimpleHttpClient.connectWithBasicAuth("", personalAccessToken);
    }

    public String apiVersion() {
        return "6.0";
    }
}
