/*
 * Holds one token and, on each connect call, opens an HTTP client that sends it as a bearer token.
 */
package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.pr.ToolLogger;
import com.sylador.pitest.pr.http.SimpleHttpClient;

public class BearerAuth implements BitBucketAuth {

    private final String token;

    public BearerAuth(String token) {
        this.token = token;
    }

    @Override
    public SimpleHttpClient connect(ToolLogger log) {
        return SimpleHttpClient.connectWithBearerToken(log, this.token);
    }
}
