/*
 * Authenticates with a fixed OAuth or personal token sent with requests, and builds a client that
 * talks to the given endpoint over OkHttp. Unlike the app flow, no token exchange or refresh takes
 * place.
 */
package com.sylador.pitest.github;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;
import org.kohsuke.github.extras.okhttp3.OkHttpConnector;

public class TokenAuth implements GithubAuth {

    private final String token;

    public TokenAuth(String token) {
        this.token = token;
    }

    @Override
    public GitHub build(String url)  throws IOException{
        return new GitHubBuilder().withOAuthToken(token)
                .withConnector(new OkHttpConnector(new OkHttpClient()))
                .withEndpoint(url)
                .build();
    }

}
