package com.sylador.pitest.gitlab;

import com.github.tomakehurst.wiremock.client.WireMock;
import com.sylador.pitest.aggregate.SummaryAggregator;
import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.SourceAnnotationMother;
import com.sylador.pitest.summary.SummaryConfig;

import java.util.Arrays;
import java.util.Collections;

import org.gitlab4j.api.models.Discussion;
import org.gitlab4j.api.models.Note;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every test gets a freshly started fake on its own port. Credentials are built per test from its
 * baseUrl.
 */
class GitlabUploaderTest {

  FakeGitlab gitlab = new FakeGitlab();
  GitlabUploader underTest = new GitlabUploader(new SummaryAggregator());
  SummaryConfig config = SummaryConfig.githubEmojis();

  AnnotationEncoder encoder = new AnnotationEncoder();

  @BeforeEach
  void mockGithub() {
    gitlab.start();
  }

  @AfterEach
  void cleanUp() {
    gitlab.stop();
  }

  @Test
  void createsCommentsOnMergeRequests() {
    gitlab.configureProject("myProject");

    GitlabCredentials cred = makeCredentials("myProject");

    // A summary is expected even with no annotations at all.
    underTest.execute(cred, Collections.emptyList(), Collections.emptyList(), config);

    gitlab.verifyCreatesSummaryWithText("Looks+good");
  }

  @Test
  void doesNotCreateSummaryWhenDisabledInConfig() {
    gitlab.configureProject("myProject");

    GitlabCredentials cred = makeCredentials("myProject");
    underTest.execute(cred, Collections.emptyList(), Collections.emptyList(), config.withEnabled(false));

    gitlab.verifyDoesNotCreateSummary();
  }

  @Test
  void createsDiscussionsForNewMutants() {
    gitlab.configureProject("myProject");

    GitlabCredentials cred = makeCredentials("myProject");

    SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();
    annotation.setTitle("This is not good");
    underTest.execute(cred, Arrays.asList(annotation), Collections.emptyList(), config);

    gitlab.verifyCreatesDiscussionWithText("This+is+not+good");
  }

  @Test
  void doesNotCreateDiscussionsForUnchangedMutantsWithExistingDiscussions() {
    GitlabCredentials cred = makeCredentials("myProject");

    SourceAnnotation exists = SourceAnnotationMother.anAnnotation();
    exists.setTitle("already_exists");

    SourceAnnotation doesNotExist = SourceAnnotationMother.anAnnotation();
    doesNotExist.setTitle("new_mutant");

    gitlab.configureProject(cred.project());
    // The existing note holds the encoded annotation inside other text. Matching it is how the
    // uploader knows the mutant was already reported.
    gitlab.createDiscussion(cred.project(), "discussion1", "note for mutant " + encoder.encode(exists));

    underTest.execute(cred, Arrays.asList(exists, doesNotExist), Collections.emptyList(), config);

    gitlab.verifyDoesNotCreateDiscussionWithText("already_exists");
    gitlab.verifyCreatesDiscussionWithText("new_mutant");
  }

  @Test
  void resolvesDiscussionsForMutantsThatNoLongerSurvive() {
    GitlabCredentials cred = makeCredentials("myProject");

    SourceAnnotation oldMutant = SourceAnnotationMother.anAnnotation();
    oldMutant.setTitle("I'm gone now");

    SourceAnnotation stillHere = SourceAnnotationMother.anAnnotation();
    stillHere.setTitle("still_here");

    gitlab.configureProject(cred.project());
    gitlab.createDiscussion(cred.project(), "deadDiscussion", "note for mutant " + encoder.encode(oldMutant));
    gitlab.createDiscussion(cred.project(), "liveDiscussion", "note for mutant " + encoder.encode(stillHere));

    // oldMutant is left out of the current annotations, so its discussion should be resolved with
    // a PUT while the live one is left alone.
    underTest.execute(cred, Arrays.asList(stillHere), Collections.emptyList(), config);

    gitlab.verifyResolvesDiscussion("deadDiscussion");
    gitlab.verifyDoesNotResolveDiscussion("liveDiscussion");
  }

  @Test
  void doesNotResolveNonPitestDiscussions() {
    GitlabCredentials cred = makeCredentials("myProject");

    gitlab.configureProject(cred.project());
    // This note has no pitest marker, so the uploader must leave the discussion untouched.
    Discussion d = gitlab.createDiscussion(cred.project(), "anotherDiscussion", "not a real pitest discussion");
    Note note = d.getNotes().get(0);

    underTest.execute(cred, Arrays.asList(SourceAnnotationMother.anAnnotation()), Collections.emptyList(), config);

    gitlab.verifyDoesNotResolveDiscussion("anotherDiscussion");
  }

  @Test
  void addsMutantToCommentWhenCannotCreateAnnotation() {
    GitlabCredentials cred = makeCredentials("myProject");

    gitlab.configureProject(cred.project());

    // Added after configureProject, so it overrides the 201 stub. Discussion creation then fails
    // and the mutant should be reported in the summary instead.
    gitlab.wireMock().stubFor(
        WireMock.post(WireMock.urlPathMatching("/api/v4/projects/myProject/merge_requests/1/discussions"))
            .willReturn(WireMock.aResponse().withStatus(400)));

    underTest.execute(cred, Arrays.asList(SourceAnnotationMother.anAnnotation()), Collections.emptyList(), config);

    gitlab.verifyCreatesSummaryWithText("unable+to+create+gitlab+source+annotations");
  }

  /**
   * The fake only serves merge request 1, and its verifications assume project "myProject".
   */
  private GitlabCredentials makeCredentials(String project) {
    return new GitlabCredentials(project,
        "token",
        1,
        gitlab.baseUrl()
    );
  }

}
