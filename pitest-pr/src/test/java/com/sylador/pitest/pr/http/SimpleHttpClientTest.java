/*
 * Tests SimpleHttpClient against a WireMock server on a dynamic port by stubbing each HTTP verb
 * with a fixed status, then checking returned status codes, request counts and the Authorization
 * header sent. JUnit creates a new test instance per test by default, so each test gets its own
 * server and basic-auth client, started before and stopped after it. Stubbing status 500 checks
 * that delete, post and get each throw UncheckedIOException.
 */
package com.sylador.pitest.pr.http;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.github.tomakehurst.wiremock.matching.EqualToPattern;
import com.sylador.pitest.pr.ToolLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.anyUrl;
import static com.github.tomakehurst.wiremock.client.WireMock.delete;
import static com.github.tomakehurst.wiremock.client.WireMock.deleteRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.exactly;
import static com.github.tomakehurst.wiremock.client.WireMock.get;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;
import static com.github.tomakehurst.wiremock.core.WireMockConfiguration.wireMockConfig;
import static org.assertj.core.api.Assertions.assertThat;

class SimpleHttpClientTest {

    /**
     * A dynamic port avoids clashes with anything already listening, so every URL is built from
     * baseUrl() rather than a fixed host and port.
     */
    WireMockServer wireMock = new WireMockServer(wireMockConfig().dynamicPort());
    SimpleHttpClient underTest = SimpleHttpClient.connectWithBasicAuth("user", "token");

    @BeforeEach
    void wireMock() {
        wireMock.start();
    }

    @AfterEach
    void cleanup() {
        wireMock.stop();
    }

    @Test
    void canDelete() {
        wireMock.stubFor(delete(anyUrl()).willReturn(aResponse().withStatus(204)));

        assertThat(underTest.delete(wireMock.baseUrl() + "/theinternet"))
                .isEqualTo(204);

        // Exactly one request shows the client sends the DELETE once and keeps the path unchanged.
        wireMock.verify(exactly(1), deleteRequestedFor(urlEqualTo("/theinternet")));
    }

    @Test
    void throwsWhenDeleteErrors() {
        wireMock.stubFor(delete(anyUrl()).willReturn(aResponse().withStatus(500)));

        // The stub matches any URL, so the bare base URL is enough to trigger the 500 response.
        Assertions.assertThatCode(() -> underTest.delete(wireMock.baseUrl()))
                .isInstanceOf(UncheckedIOException.class);
    }

    @Test
    void sendsBasicAuthHeaders() {
        wireMock.stubFor(delete(anyUrl()).willReturn(aResponse().withStatus(204)));

        underTest.delete(wireMock.baseUrl() + "/whatever");

        // Requires an exact match of the whole Authorization value built from the credentials
        // given at construction.
        wireMock.verify(exactly(1),
                        deleteRequestedFor(anyUrl()).withHeader("Authorization", new EqualToPattern("Basic dXNlcjp0b2tlbg==")));
    }

    @Test
    void sendsBearerTokenHeaders() {
        wireMock.stubFor(delete(anyUrl()).willReturn(aResponse().withStatus(204)));

        SimpleHttpClient.connectWithBearerToken(ToolLogger.noLogging(), "token").delete(wireMock.baseUrl() + "/whatever");

        wireMock.verify(exactly(1),
                        deleteRequestedFor(anyUrl()).withHeader("Authorization", new EqualToPattern("Bearer token")));
    }

    @Test
    void canPost() {
        wireMock.stubFor(post(anyUrl()).willReturn(aResponse().withStatus(200)));

        assertThat(underTest.post(wireMock.baseUrl() + "/haste", "{}"))
                .isEqualTo(200);

        wireMock.verify(exactly(1), postRequestedFor(urlEqualTo("/haste")));
    }

    @Test
    void throwsWhenPostErrors() {
        wireMock.stubFor(post(anyUrl()).willReturn(aResponse().withStatus(500)));

        Assertions.assertThatCode(() -> underTest.post(wireMock.baseUrl(), "{}"))
                .isInstanceOf(UncheckedIOException.class);
    }

    @Test
    void passesGetResponsesToSuppliedFunction() {
        wireMock.stubFor(get(anyUrl()).willReturn(aResponse().withStatus(200)
                                                             .withBody("A STRING")));

        // get hands the response body stream to the supplied function and returns whatever that
        // function produces.
        String actual = underTest.get(wireMock.baseUrl() + "/getME", this::asString);

        assertThat(actual).isEqualTo("A STRING");
    }

    @Test
    void throwsWhenGetErrors() {
        wireMock.stubFor(get(anyUrl()).willReturn(aResponse().withStatus(500)));

        // An identity function would just pass the stream back, so the exception must come from
        // the 500 status itself.
        Assertions.assertThatCode(() -> underTest.get(wireMock.baseUrl(), i -> i))
                .isInstanceOf(UncheckedIOException.class);
    }

    /**
     * Joining lines with "\n" drops any trailing newline, so the single-line body compares equal
     * to "A STRING".
     */
    private String asString(InputStream inputStream) {
        return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining("\n"));
    }
}
