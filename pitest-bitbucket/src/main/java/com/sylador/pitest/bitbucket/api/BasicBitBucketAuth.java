/*
 * Stores a user name and token, and on each connect call opens an HTTP client that authenticates
 * with them as basic credentials.
 */
package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.pr.ToolLogger;
import com.sylador.pitest.pr.http.SimpleHttpClient;

public class BasicBitBucketAuth implements BitBucketAuth {

    private final String userName;
    private final String token;

    public BasicBitBucketAuth(String userName, String token) {
        this.userName = userName;
        this.token = token;
    }

    @Override
    public SimpleHttpClient connect(ToolLogger log) {
        return SimpleHttpClient.connectWithBasicAuth(log, this.userName, this.token);
    }
}
