/*
 * Builds a GitLab API client from the credentials' base URL and token, then passes it with the
 * credentials to a new StatefulUploader for each run.
 */
package com.sylador.pitest.gitlab;

import com.sylador.pitest.annotation.SourceAnnotation;

import java.util.List;

import org.gitlab4j.api.GitLabApi;

public class GitlabUploader {

    public void execute(GitlabCredentials credentials, List<SourceAnnotation> annotations, String summary) {
        GitLabApi gitLabApi = new GitLabApi(credentials.baseUrl(), credentials.token());
        StatefulUploader uploader = new StatefulUploader(credentials, gitLabApi);
        uploader.execute(annotations, summary);
    }

}
