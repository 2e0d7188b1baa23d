package com.sylador.pitest.github.appsupport;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the given authorization value (already "Bearer jwt") on every request.
 */
public class JWTInterceptor implements Interceptor {

    private final String authorization;

    public JWTInterceptor(String authorization) {
        this.authorization = authorization;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Authorization", authorization)
                .build();
        return chain.proceed(request);
    }

}
