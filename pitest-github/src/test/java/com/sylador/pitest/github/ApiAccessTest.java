/*
 * Manually checks GitHub App authentication against the public GitHub API. A JWT token provider is
 * wrapped in AppAuthorizationProvider, which authorizes a client pointed at api.github.com, and
 * the client then looks up one repository; the class is disabled so it is skipped in normal
 * builds.
 */
package com.sylador.pitest.github;

import com.sylador.pitest.github.appsupport.AppAuthorizationProvider;

import java.time.Clock;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;
import org.kohsuke.github.extras.authorization.JWTTokenProvider;

@Disabled
public class ApiAccessTest {

    @Test
    void canICallTheChecksApi() throws Exception {

        String key= "fill me in";

        JWTTokenProvider tp = new JWTTokenProvider("APP_ID", key);

        GitHub github = new GitHubBuilder().withAuthorizationProvider(new AppAuthorizationProvider(tp, Clock.systemUTC(), "https://api.github.com"))
                .withEndpoint("https://api.github.com")
                .build();

        // The returned repository is discarded, so the test passes as long as authentication and
        // the lookup do not throw.
        github.getRepository("example-org/example-repo/");

    }
}
