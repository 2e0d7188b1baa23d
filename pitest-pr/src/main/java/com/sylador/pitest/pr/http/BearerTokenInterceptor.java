/*
 * Sets the Authorization header of every request sent through the OkHttp client to "Bearer " plus
 * the token given at construction, replacing any value already set.
 */
package com.sylador.pitest.pr.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class BearerTokenInterceptor implements Interceptor {

    private final String token;

    public BearerTokenInterceptor(String token) {
        this.token = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", "Bearer " + token)
                .build());
    }
}
