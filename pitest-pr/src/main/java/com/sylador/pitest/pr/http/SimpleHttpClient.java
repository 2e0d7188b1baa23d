/*
 * Synchronous wrapper over an OkHttpClient whose interceptor adds basic or bearer authentication
 * to every request. delete, post and put share callRequest and return the status code on success.
 * get instead passes the response body stream to a caller-supplied converter. Any unsuccessful
 * status is logged through the ToolLogger, including the response body when there is one, then
 * thrown as UncheckedIOException. Transport errors are thrown the same way, so callers handle no
 * checked exceptions.
 */
package com.sylador.pitest.pr.http;

import com.sylador.pitest.pr.ToolLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SimpleHttpClient {

    private final ToolLogger log;
    private final OkHttpClient client;


    /**
     * Private so that clients are built only through the connect factories, each of which fixes
     * the authentication scheme.
     */
    private SimpleHttpClient(ToolLogger log, OkHttpClient client) {
        this.log = log;
        this.client = client;
    }

    public static SimpleHttpClient connectWithBasicAuth(String user, String token) {
        // Failures are then reported only through the thrown exception, not logged.
        return connectWithBasicAuth(noLogging(), user, token);
    }

    public static SimpleHttpClient connectWithBearerToken(ToolLogger log, String token) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new BearerTokenInterceptor(token)).build();
        return new SimpleHttpClient(log, client);
    }

    public static SimpleHttpClient connectWithBasicAuth(ToolLogger log, String user, String token) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new BasicAuthInterceptor(user, token)).build();
        return new SimpleHttpClient(log, client);
    }

    public int delete(String url) {
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .build();

        return callRequest(request);
    }

    public <T> T get(URI uri, Function<InputStream, T> convert) {
        try {
            // Only MalformedURLException is logged and wrapped here.
            return get(uri.toURL().toString(), convert);
        } catch (MalformedURLException e) {
            log.error("Malformed url " + uri);
            throw new UncheckedIOException(e);
        }
    }

    public <T> T get(String url, Function<InputStream, T> convert) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // The response is closed when this block exits, so convert must read everything it needs
        // from the stream inside apply.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return convert.apply(response.body().byteStream());
            } else {
                logFailedCall(url, response);
                // This IOException is caught just below and rethrown unchecked, after the failure
                // has been logged.
                throw new IOException("Get to " + url + " failed with status " + response.code());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public int post(String url, String json) {
        // Both post and put send the given string as-is with a JSON media type; the string is not
        // checked for valid JSON here.
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        return callRequest(request);
    }

    /**
     * Shared by delete, post and put. The response body is ignored on success; any successful
     * status, for example 201 or 204, is returned as-is.
     */
    private int callRequest(Request request) {
        try (Response response = client.newCall(request).execute()) {

            if (response.isSuccessful()) {
                return response.code();
            } else {
                logFailedCall(request.url().toString(), response);
                throw new IOException(request.method() + " to " + request.url() + " failed with status " + response.code());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public int put(String url, String json) {
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();
        return callRequest(request);
    }

    /**
     * Discards every message; used by the factory that takes no logger.
     */
    private static ToolLogger noLogging() {
        return new ToolLogger() {
            @Override
            public void error(String msg) {

            }
        };
    }

    /**
     * response.body().string() reads the whole body and can be done only once. Its IOException
     * goes to the caller's catch and becomes UncheckedIOException.
     */
    private void logFailedCall(String url, Response response) throws IOException {
        if (response.body() != null) {
            log.error("Call to  " + url + " failed with status " + response.code() + ". " +
                    "Body of response was \"" + response.body().string() + "\"");
        } else {
            log.error("Call to  " + url + " failed with status " + response.code());
        }
    }
}
