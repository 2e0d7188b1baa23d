/*
 * Checks how GithubCredentials normalises the API base URL before it reaches GithubAuth.build, and
 * that a null URL is accepted at construction. The auth object is a Mockito mock, so the tests
 * only verify the argument passed to build.
 */
package com.sylador.pitest.github;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

class GithubCredentialsTest {

    GithubAuth auth = mock(GithubAuth.class);

    @Test
    void removesTrailingSlashesFromBaseURL() throws Exception {
        GithubCredentials underTest = new GithubCredentials(auth, "", "https://example.com/");
        underTest.connect();

        verify(auth).build("https://example.com");
    }

    @Test
    void acceptsUrlsWithNoTrailingSlash() throws Exception {
        GithubCredentials underTest = new GithubCredentials(auth, "", "https://foo.com");
        underTest.connect();

        verify(auth).build("https://foo.com");
    }

    @Test
    void doesNotErrorForNullUrl() {
        assertThatCode(() -> {
            // connect() is never called here, so only the constructor's handling of null is
            // covered.
            new GithubCredentials(auth, "", null);
        }).doesNotThrowAnyException();
    }

}
