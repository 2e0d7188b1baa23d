/*
 * Strategy for building a GitHub client against a given API endpoint URL.
 */
package com.sylador.pitest.github;

import java.io.IOException;

import org.kohsuke.github.GitHub;

public interface GithubAuth {

    GitHub build(String url) throws IOException;

}
