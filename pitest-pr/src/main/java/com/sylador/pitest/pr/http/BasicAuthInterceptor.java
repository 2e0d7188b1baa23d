/*
 * Adds an HTTP Basic Authorization header, encoded once in the constructor from the user and
 * token, to every request sent through the OkHttp client, replacing any Authorization header
 * already set.
 */
package com.sylador.pitest.pr.http;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Response;

public class BasicAuthInterceptor implements Interceptor {

    private final String credentials;

    public BasicAuthInterceptor(String user, String token) {
        this.credentials = Credentials.basic(user, token);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", credentials)
                .build());
    }
}
