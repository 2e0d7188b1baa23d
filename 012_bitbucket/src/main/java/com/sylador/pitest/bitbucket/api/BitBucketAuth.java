package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.pr.http.SimpleHttpClient;

public interface BitBucketAuth {
    /**
     * Called by BitBucketCredentials.connect() before each API request.
     */
    SimpleHttpClient connect();
}
