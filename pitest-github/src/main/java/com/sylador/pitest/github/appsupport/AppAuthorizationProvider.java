/*
 * Supplies installation access tokens for a GitHub App. The JWT provider authorizes two raw OkHttp
 * calls. One lists the app's installations to learn the first installation's token URL, which is
 * cached after the first success. The other POSTs to that URL for a token, which is cached and
 * reused until five minutes before its reported expiry.
 */
package com.sylador.pitest.github.appsupport;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.kohsuke.github.authorization.AuthorizationProvider;

public class AppAuthorizationProvider implements AuthorizationProvider {

    private final String baseUrl;
    private final AuthorizationProvider jwt;
    private final Clock clock;
    private String tokenUrl;

    private String latestToken;
    private Instant validUntil = Instant.MIN;

    public AppAuthorizationProvider(AuthorizationProvider jwtProvider, Clock clock, String baseUrl) {
        this.jwt = jwtProvider;
        this.clock = clock;
        this.baseUrl = baseUrl;
    }

    @Override
    public String getEncodedAuthorization() throws IOException {
        // Locking the whole check-and-refresh stops concurrent requests from fetching several
        // tokens at once. tokenUrl, latestToken and validUntil are only written along this locked
        // path.
        synchronized (this) {
            if (latestToken == null || clock.instant().isAfter(validUntil)) {
                latestToken = refreshToken();
            }
            return String.format("token %s", latestToken);
        }
    }


    private String refreshToken() throws IOException {
        String url = getTokenUrl();
        // The JWT is requested anew for each call and handed to JWTInterceptor, so an old app JWT
        // is not reused across refreshes.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new JWTInterceptor(jwt.getEncodedAuthorization()))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(new byte[0]))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-success status becomes an IOException carrying the response body as its
                // message.
                throw new IOException(response.body().string());
            }
            Configuration suppressExceptionConfiguration = Configuration.defaultConfiguration()
                    .addOptions(Option.SUPPRESS_EXCEPTIONS);
            DocumentContext json = JsonPath.using(suppressExceptionConfiguration)
                    .parse(response.body().string());
            this.latestToken = json.read("token");
            String expires = json.read("expires_at");
            // Expiry is moved five minutes earlier: a token expiring at 12:00 counts as stale from
            // 11:55, so requests never go out with a token about to lapse.
            validUntil = ZonedDateTime.parse(expires)
                    .toInstant()
                    .minus(Duration.ofMinutes(5));
            return latestToken;
        }
    }

    private String getTokenUrl() throws IOException {
        if (tokenUrl != null) {
            return tokenUrl;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new JWTInterceptor(jwt.getEncodedAuthorization()))
                .build();
        Request request = new Request.Builder()
                .url(baseUrl + "/app/installations")
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException(response.body().string());
            }

            Configuration suppressExceptionConfiguration = Configuration.defaultConfiguration()
                    .addOptions(Option.SUPPRESS_EXCEPTIONS);
            DocumentContext json = JsonPath.using(suppressExceptionConfiguration)
                    .parse(response.body().string());
            // Only the first installation in the listing is used, and its URL is kept for the life
            // of this provider.
            this.tokenUrl = json.read("[0].access_tokens_url");
            return this.tokenUrl;
        }

    }

}
