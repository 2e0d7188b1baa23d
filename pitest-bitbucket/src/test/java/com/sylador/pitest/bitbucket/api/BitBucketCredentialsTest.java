/*
 * Checks that the credentials record drops a trailing slash from the base URL it is given, and
 * that building it with a null base URL throws nothing.
 */
package com.sylador.pitest.bitbucket.api;

import static org.assertj.core.api.AssertionsForClassTypes.assertThat;
import static org.assertj.core.api.AssertionsForClassTypes.assertThatCode;

import org.junit.jupiter.api.Test;

class BitBucketCredentialsTest {

  @Test
  void removesTrailingSlashesFromBaseURL() {
    BitBucketCredentials underTest =
        new BitBucketCredentials(null, "", "", 0, "https://example.com/");
    assertThat(underTest.baseUrl()).isEqualTo("https://example.com");
  }

  @Test
  void doesNotErrorWhenBaseURlIsNull() {
    // Only construction is exercised here, and no expectation is placed on what baseUrl returns
    // for null.
    assertThatCode(() -> new BitBucketCredentials(null, "", "", 0, null))
        .doesNotThrowAnyException();
  }
}
