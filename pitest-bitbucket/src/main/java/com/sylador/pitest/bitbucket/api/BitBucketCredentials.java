package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.pr.ToolLogger;
import com.sylador.pitest.pr.http.SimpleHttpClient;

/**
 * The auth scheme plus the coordinates of one pull request, shared by the Cloud and Server
 * clients.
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
    public BitBucketCredentials(BitBucketAuth auth, String projectOrWorkspace, String repoPath, Integer pullRequest, String baseUrl) {
        this.auth = auth;
        this.projectOrWorkspace = projectOrWorkspace;
        this.repoPath = repoPath;
        this.pullRequest = pullRequest;
        // Stripped so URL builders can append paths that start with "/" without producing "//".
        this.baseUrl = removeTrailingSlash(baseUrl);
    }

    public SimpleHttpClient connect(ToolLogger log) {
        return auth.connect(log);
    }

    public String workspace() {
        return projectOrWorkspace;
    }

    public String repoSlug() {
        return repoPath;
    }

    public Integer pullRequestId() {
        return pullRequest;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /**
     * Removes at most one slash, so "x//" becomes "x/". A null value is returned unchanged.
     */
    private static String removeTrailingSlash(String baseUrl) {
        if (baseUrl != null && baseUrl.endsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }
}
