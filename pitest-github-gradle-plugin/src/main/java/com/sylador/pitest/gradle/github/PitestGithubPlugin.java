/*
 * Registers the "pitestGithub" extension, pre-fills it from GitHub Actions environment variables
 * and the event payload file, and registers two GithubTask tasks wired to it. Task properties are
 * set from extension providers with orElse defaults. Because of this, values the build script
 * assigns after apply still reach the tasks, replacing the environment-derived ones.
 * "pitest-github-upload" uses existing reports, while "pitest-github" also depends on the pitest
 * task set.
 */
package com.sylador.pitest.gradle.github;

import com.sylador.pitest.gradle.BasePlugin;
import com.sylador.pitest.summary.SummaryConfig;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.File;
import java.io.IOException;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class PitestGithubPlugin extends BasePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {

        GithubExtension githubData = project
                .getExtensions()
                .create("pitestGithub", GithubExtension.class);

        // Pre-filling happens at apply time, before the build script configures the extension, so
        // script settings override environment values.
        populateExtension(githubData);

        project
                .getTasks()
                .register(
                        "pitest-github-upload",
                        GithubTask.class,
                        task -> {
                            task.setGroup("verification");
                            task.setDescription(
                                    "Update github PR using already generated files.");
                            configureTask(githubData, task);
                            markPitestFilesAsInput(project, task);
                        });

        project
                .getTasks()
                .register(
                        "pitest-github",
                        GithubTask.class,
                        task -> {
                            task.setGroup("verification");
                            task.setDescription("Run all pitest tasks and update github PR.");
                            configureTask(githubData, task);
                            // This dependency is the only difference from the upload-only task:
                            // the pitest tasks run first, so their reports exist.
                            task.dependsOn(pitestTaskSet(project));
                            markPitestFilesAsInput(project, task);
                        });
    }

    private void configureTask(GithubExtension githubData, GithubTask task) {
        final SummaryConfig defaultConfig = SummaryConfig.githubEmojis();
        task.getSha().set(githubData.getSha());
        task.getRepoToken().set(githubData.getRepoToken());
        task.getAppId().set(githubData.getAppId());
        task.getAppKeyPath().set(githubData.getAppKeyPath());
        task.getRepoName().set(githubData.getRepoName());
        task.getBaseUrl().set(githubData.getBaseUrl().orElse("https://api.github.com"));
        task.getPullRequestId().set(githubData.getPullRequestId());
        task.getCreateSummary().set(githubData.getCreateSummary().orElse(true));
        task.getDeleteOldSummaries().set(githubData.getDeleteOldSummaries().orElse(false));
        // Emoji fallbacks come from the GitHub emoji preset of SummaryConfig.
        task.getMutantEmoji().set(githubData.getMutantEmoji().orElse(defaultConfig.mutantEmoji()));
        task.getKilledEmoji().set(githubData.getKilledEmoji().orElse(defaultConfig.killedEmoji()));
        task.getTrailingText().set(githubData.getTrailingText().orElse("See https://pitest.org"));
        task.getPitestReportPaths().setFrom(githubData.getPitestReportPaths());
    }


    private void populateExtension(GithubExtension githubData) {
        setIfPresent(githubData.getRepoName(), "GITHUB_REPOSITORY");
        setIfPresent(githubData.getRepoToken(),"REPO_TOKEN");
        setIfPresent(githubData.getBaseUrl(),"GITHUB_API_URL");
        setIfPresent(githubData.getAppId(), "GITHUB_APP_ID");

        String eventPath = envValue("GITHUB_EVENT_PATH");
        // Without an event path, the sha and pull request number must be set in the build script,
        // or the task fails when it reads them.
        if (eventPath != null) {
            extractPayload(githubData, eventPath);
        }
    }

    private void extractPayload(GithubExtension githubData, String eventPath) {
        try {
            // With SUPPRESS_EXCEPTIONS, a missing JSON path reads as null instead of throwing. A
            // payload lacking pull_request therefore sets null, which leaves sha and pull request
            // id without a value.
            Configuration suppressExceptionConfiguration =
                    Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
            DocumentContext ctx = JsonPath.using(suppressExceptionConfiguration).parse(new File(eventPath));
            String sha = ctx.read("pull_request.head.sha");
            Integer pullRequestNumber = ctx.read("pull_request.number");
            githubData.getSha().set(sha);
            githubData.getPullRequestId().set(pullRequestNumber);
        } catch (IOException e) {
            // An unreadable payload file fails configuration, naming the path in the message.
            throw new GradleException("Could not read github payload at " + eventPath);
        }
    }
}
