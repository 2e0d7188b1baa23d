package com.sylador.pitest.github;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.github.tomakehurst.wiremock.client.WireMock.matching;
import static com.github.tomakehurst.wiremock.client.WireMock.postRequestedFor;
import static com.github.tomakehurst.wiremock.client.WireMock.urlEqualTo;

class AppAuthTest {

    FakeGithub github = new FakeGithub();

    @BeforeEach
    void start() {
        github.start();
    }

    @AfterEach
    void stop() {
        github.stop();
    }

    @Test
    void exchangesAppJwtForInstallationToken(@TempDir Path dir) throws Exception {
        Path key = dir.resolve("app.pem");
        byte[] pkcs8 = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
        Files.writeString(key, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pkcs8) + "\n-----END PRIVATE KEY-----\n");

        GithubCredentials credentials = new GithubCredentials(new AppAuth("1", key), "octocat/Hello-World", github.baseUrl());
        new GithubUploader().execute(credentials, new GithubPayload("FFAABB", 1), Collections.emptyList(), "", false);

        github.wireMock().verify(postRequestedFor(urlEqualTo("/installations/1/access_tokens"))
                .withHeader("Authorization", matching("Bearer .+")));
        github.wireMock().verify(postRequestedFor(urlEqualTo("/repos/octocat/Hello-World/check-runs"))
                .withHeader("Authorization", matching("token ghs_16C7e42F292c6912E7710c838347Ae178B4a")));
    }
}
