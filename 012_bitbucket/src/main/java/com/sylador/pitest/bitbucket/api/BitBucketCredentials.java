package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.pr.http.SimpleHttpClient;

/**
 * Holds the auth and the pull request coordinates shared by the Cloud and Server clients.
 * projectOrWorkspace fills the workspace segment in Cloud URLs and the project segment in Server
 * URLs.
 */
public class BitBucketCredentials {
    private final BitBucketAuth auth;
    private final String projectOrWorkspace;
    private final String repoPath;
    private final Integer pullRequest;
    private final String baseUrl;

    /**
     * Create a new set of BitBucket credentials.
     *
     * @param auth Base authorisation to be used.
     * @param projectOrWorkspace the name of the project or workspace that contains the
     *                           repository on which pull requests are being generated.
     *
     * @param repoPath the short name of the repository on which pull
     *                 requests are being generated.
     *
     * @param pullRequest the id of the pull request.
     *
     * @param baseUrl the base URL of the server.
     */
    public BitBucketCredentials(final BitBucketAuth auth,final String projectOrWorkspace, final String repoPath, final Integer pullRequest, final String baseUrl) {
        this.auth = auth;
        this.projectOrWorkspace = projectOrWorkspace;
        this.repoPath = repoPath;
        this.pullRequest = pullRequest;
        // Only one trailing slash is removed, so "x//" becomes "x/", and null passes through
        // unchanged. The URL builders append paths that start with "/".
        this.baseUrl = removeTrailingSlash(baseUrl);
    }

    /**
     * Package-private, so only classes in this package obtain the authenticated client.
     */
    SimpleHttpClient connect() {
        return auth.connect();
    }

    public String workspace() {
        return projectOrWorkspace;
    }

    public String repoSlug() {
        return repoPath;
    }

    public Integer pullRequestId(){
        return pullRequest;
    }

    public String baseUrl() {  return baseUrl;}

    private static String removeTrailingSlash(String baseUrl) {
        if (baseUrl != null && baseUrl.endsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

}
