/*
 * Publishes mutation testing results to a pull request. A check run on the head commit carries the
 * annotations and the summary, and an optional issue comment repeats the summary. Comments carry a
 * hidden HTML marker so later runs can find and delete their earlier summaries.
 */
package com.sylador.pitest.github;

import com.sylador.pitest.annotation.AnnotationLevel;
import com.sylador.pitest.annotation.SourceAnnotation;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.kohsuke.github.GHCheckRun;
import org.kohsuke.github.GHCheckRunBuilder;
import org.kohsuke.github.GHIssueComment;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GitHub;

public class GithubUploader {

    // marker used to find (and delete) previous comments
    private static final String MARKER = " <!-- arcmutate -->";

    /**
     * Order matters here: old summaries are removed before the new comment is posted, because the
     * new one also contains MARKER and would otherwise be deleted with them. An empty summary
     * skips the comment but is still used as the check run output text.
     */
    public void execute(GithubCredentials credentials, GithubPayload payload, List<SourceAnnotation> annotations, String summary, boolean removeOldSummary) throws IOException {
        GitHub github = credentials.connect();
        GHRepository repo = github.getRepository(credentials.repoName());
        createAnnotations(payload, repo, summary, annotations);
        if (removeOldSummary) {
            removeSummaries(repo, payload);
        }
        if (!summary.isEmpty()) {
            createComment(repo, payload, summary + MARKER);
        }
    }

    private void createComment(GHRepository repo, GithubPayload payload, String summary) throws IOException {
        repo.getIssue(payload.prNumber()).comment(summary);
    }

    /**
     * Matching comments are collected into a list first and then deleted one by one, so every
     * comment on the pull request whose body contains MARKER goes.
     */
    private void removeSummaries(GHRepository repo, GithubPayload payload) throws IOException {
        List<GHIssueComment> oldSummaries = repo
                .getIssue(payload.prNumber())
                .getComments()
                .stream()
                .filter(c -> c.getBody().contains(MARKER))
                .collect(Collectors.toList());
        for (GHIssueComment each : oldSummaries) {
            each.delete();
        }
    }

    private void createAnnotations(GithubPayload payload, GHRepository repo, String summary, List<SourceAnnotation> sourceAnnotations) throws IOException {
        // The check run is opened as in progress and then completed below by a second call that
        // attaches the output, annotations and conclusion.
        GHCheckRun checkRun = repo.createCheckRun("pitest", payload.sha())
                .withStatus(GHCheckRun.Status.IN_PROGRESS)
                .create();

        List<GHCheckRunBuilder.Annotation> annotations = sourceAnnotations.stream()
                .map(this::toGithubApiAnnotation)
                .collect(Collectors.toList());

        GHCheckRunBuilder.Output output = new GHCheckRunBuilder.Output("Pitest mutation testing feedback", summary);
        annotations.forEach(output::add);

        repo.updateCheckRun(checkRun.getId())
                .add(output)
                .withConclusion(determineConclusion(sourceAnnotations))
                .withStatus(GHCheckRun.Status.COMPLETED)
                .withDetailsURL("https://pitest.org")
                .create();
    }

    /**
     * The worst level wins: any ERROR gives FAILURE, otherwise any WARNING gives NEUTRAL,
     * otherwise SUCCESS, which includes an empty list.
     */
    private GHCheckRun.Conclusion determineConclusion(List<SourceAnnotation> sourceAnnotations) {
        Set<AnnotationLevel> levels = sourceAnnotations.stream()
                .map(a -> AnnotationLevel.fromJsonString(a.getAnnotationLevel()))
                .collect(Collectors.toSet());

        if (levels.contains(AnnotationLevel.ERROR)) return GHCheckRun.Conclusion.FAILURE;
        if (levels.contains(AnnotationLevel.WARNING)) return GHCheckRun.Conclusion.NEUTRAL;
        return GHCheckRun.Conclusion.SUCCESS;
    }

    private GHCheckRunBuilder.Annotation toGithubApiAnnotation(SourceAnnotation annotation) {
        GHCheckRunBuilder.Annotation ghAnnotation = new GHCheckRunBuilder.Annotation(
                annotation.getFile(),
                annotation.getLine(),
                toLevel(annotation.getAnnotationLevel()),
                removeBullets(annotation.getMessage())
        );
        return ghAnnotation.withTitle(annotation.getTitle());
    }

    private String removeBullets(String s) {
        // Strips every "* " sequence anywhere in the message, so "* a\n* b" becomes "a\nb".
        return s.replaceAll("\\* ", "");
    }

    private GHCheckRun.AnnotationLevel toLevel(String annotationString) {
        // Lower-case level strings map by name, so "warning" becomes WARNING; a string matching no
        // constant makes valueOf throw IllegalArgumentException.
        return GHCheckRun.AnnotationLevel.valueOf(annotationString.toUpperCase());
    }


}
