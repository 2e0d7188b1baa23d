package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.pr.http.SimpleHttpClient;

/**
 * Every connect() call builds a client from the stored user name and token.
 */
public class BasicBitBucketAuth implements BitBucketAuth {

    private final String userName;
    private final String token;

    public BasicBitBucketAuth(String userName, String token) {
        this.userName = userName;
        this.token = token;
    }

    @Override
    public SimpleHttpClient connect() {
        return SimpleHttpClient.connectWithBasicAuth(userName, token);
    }
}
