/*
 * Authenticates as a GitHub App. A JWT signed with the key at the given path goes to
 * AppAuthorizationProvider, which trades it for installation tokens. The resulting client talks to
 * the given endpoint over OkHttp, and each build call makes a fresh provider with its own token
 * cache.
 */
package com.sylador.pitest.github;

import com.sylador.pitest.github.appsupport.AppAuthorizationProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Clock;

import okhttp3.OkHttpClient;

import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;
import org.kohsuke.github.extras.authorization.JWTTokenProvider;
import org.kohsuke.github.extras.okhttp3.OkHttpConnector;

public class AppAuth implements GithubAuth {

    private final String appId;
    private final Path secretKey;

    public AppAuth(String appId, Path secretKey) {
        this.appId = appId;
        this.secretKey = secretKey;
    }

    @Override
    public GitHub build(String url) throws IOException {
        try {
            // Key loading or signing problems surface as GeneralSecurityException. It is rewrapped
            // below so build keeps the single IOException contract of GithubAuth.
            JWTTokenProvider tp = new JWTTokenProvider(appId, secretKey);
            return new GitHubBuilder()
                    .withAuthorizationProvider(new AppAuthorizationProvider(tp, Clock.systemUTC(), url))
                    .withEndpoint(url)
                    .withConnector(new OkHttpConnector(new OkHttpClient()))
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

}
