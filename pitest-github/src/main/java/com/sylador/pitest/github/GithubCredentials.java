/*
 * Bundles an authentication strategy with the target repository name and API base URL, and connect
 * defers to that strategy on each call.
 */
package com.sylador.pitest.github;

import java.io.IOException;

import org.kohsuke.github.GitHub;

public class GithubCredentials {

    private final GithubAuth auth;
    private final String repoName;
    private final String baseUrl;

    public GithubCredentials(GithubAuth auth, String repoName, String baseUrl) {
        this.repoName = repoName;
        this.auth = auth;
        // Trailing slashes are stripped, so a base ending in "/api//" ends in "/api" and appended
        // paths such as "/app/installations" get a single separator.
        this.baseUrl = baseUrl == null ? null : baseUrl.replaceAll("/+$", "");
    }

    public GitHub connect() throws IOException {
        return auth.build(baseUrl);
    }

    public String repoName() {
        return repoName;
    }

}
