/*
 * Opens an authenticated HTTP client; each implementation picks the credential scheme.
 */
package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.pr.ToolLogger;
import com.sylador.pitest.pr.http.SimpleHttpClient;

public interface BitBucketAuth {
    SimpleHttpClient connect(ToolLogger log);
}
