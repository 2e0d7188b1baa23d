/*
 * Tests GitlabUploader against a FakeGitlab server that is started before and stopped after each
 * test, so no stubs or recorded requests carry over between tests. Each test configures a project
 * and may seed existing discussions. Seeded notes embed an annotation encoded with the same
 * XML-style encoder, so the uploader can recognise them. The test then calls execute once and
 * checks which requests the fake received. Expected texts use '+' in place of spaces, matching how
 * the text reaches the fake.
 */
package com.sylador.pitest.gitlab;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.pr.AnnotationEncoder;
import com.sylador.pitest.pr.EncodeStyle;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.sylador.pitest.annotation.SourceAnnotationMother.anAnnotation;
import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.post;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathMatching;

class GitlabUploaderTest {

    FakeGitlab gitlab = new FakeGitlab();

    GitlabUploader underTest = new GitlabUploader();

    /**
     * Seeded discussions must be encoded in this same XML style. Otherwise the uploader cannot
     * match them to annotations and treats them as unrelated notes.
     */
    AnnotationEncoder encoder = new AnnotationEncoder(EncodeStyle.XML);

    @BeforeEach
    void startFakeGitlab() {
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

        underTest.execute(cred, Collections.emptyList(), "Looks good");

        // The summary "Looks good" is checked as "Looks+good", with the space written as '+'.
        gitlab.verifyCreatesSummaryWithText("Looks+good");
    }

    @Test
    void doesNotCreateSummaryWhenTextEmpty() {
        gitlab.configureProject("myProject");

        GitlabCredentials cred = makeCredentials("myProject");

        underTest.execute(cred, Collections.emptyList(), "");

        // An empty summary string means no summary note is posted at all, even when there are no
        // annotations to report.
        gitlab.verifyDoesNotCreateSummary();
    }

    @Test
    void createsDiscussionsForNewMutants() {
        gitlab.configureProject("myProject");

        GitlabCredentials cred = makeCredentials("myProject");

        SourceAnnotation annotation = anAnnotation();
        annotation.setTitle("This is not good");

        underTest.execute(cred, Arrays.asList(annotation), "");

        gitlab.verifyCreatesDiscussionWithText("This+is+not+good");
    }

    @Test
    void doesNotCreateDiscussionsForUnchangedMutantsWithExistingDiscussions() {
        GitlabCredentials cred = makeCredentials("myProject");

        SourceAnnotation exists = anAnnotation();
        exists.setTitle("already_exists");

        SourceAnnotation doesNotExist = anAnnotation();
        doesNotExist.setTitle("new_mutant");

        gitlab.configureProject(cred.project());
        // Only the "exists" annotation is seeded as a discussion. The uploader should skip it and
        // post a discussion only for "new_mutant".
        gitlab.createDiscussion(cred.project(),"discussion1", "note for mutant "+encoder.encode(exists));

        underTest.execute(cred, Arrays.asList(exists, doesNotExist), "");

        gitlab.verifyDoesNotCreateDiscussionWithText("already_exists");
        gitlab.verifyCreatesDiscussionWithText("new_mutant");
    }

    @Test
    void resolvesDiscussionsForMutantsThatNoLongerSurvive() {
        GitlabCredentials cred = makeCredentials("myProject");

        SourceAnnotation oldMutant = anAnnotation();
        oldMutant.setTitle("I'm gone now");

        SourceAnnotation stillHere = anAnnotation();
        stillHere.setTitle("still_here");

        gitlab.configureProject(cred.project());
        gitlab.createDiscussion(cred.project(), "deadDiscussion","note for mutant "+encoder.encode(oldMutant));
        gitlab.createDiscussion(cred.project(), "liveDiscussion","note for mutant "+encoder.encode(stillHere));

        // Only stillHere is passed as a current annotation, so oldMutant's discussion no longer
        // matches a surviving mutant. It should be resolved while liveDiscussion stays open.
        underTest.execute(cred, Arrays.asList(stillHere), "");

        gitlab.verifyResolvesDiscussion("deadDiscussion");
        gitlab.verifyDoesNotResolveDiscussion("liveDiscussion");
    }

    @Test
    void ignoresDiscussionsWhoseEncodedContentIsMalformed() {
        GitlabCredentials cred = makeCredentials("myProject");

        SourceAnnotation annotation = anAnnotation();
        annotation.setTitle("new_mutant");

        gitlab.configureProject(cred.project());
        // This note holds no decodable annotation. The uploader must ignore it rather than fail,
        // and still create a discussion for the new mutant.
        gitlab.createDiscussion(cred.project(), "editedDiscussion", "<!-- pitest edited by hand -->");

        underTest.execute(cred, Arrays.asList(annotation), "");

        gitlab.verifyCreatesDiscussionWithText("new_mutant");
    }

    @Test
    void doesNotResolveNonPitestDiscussions() {
        GitlabCredentials cred = makeCredentials("myProject");

        gitlab.configureProject(cred.project());
        // This note carries no encoded mutant, so it never matches the current annotations. It
        // must still be left unresolved, because only pitest discussions are resolved.
        gitlab.createDiscussion(cred.project(),"anotherDiscussion", "not a real pitest discussion");

        underTest.execute(cred, Arrays.asList(anAnnotation()), "");

        gitlab.verifyDoesNotResolveDiscussion("anotherDiscussion");
    }


    @Test
    void addsMutantToCommentWhenCannotCreateAnnotation() {
        GitlabCredentials cred = makeCredentials("myProject");
        gitlab.configureProject(cred.project());
        // The stub makes discussion creation for merge request 1 of myProject return 400. The
        // mutant then has to be reported in the summary comment instead.
        gitlab.wireMock().stubFor(post(urlPathMatching("/api/v4/projects/myProject/merge_requests/1/discussions"))
                .willReturn(aResponse().withStatus(400)));

        underTest.execute(cred, Arrays.asList(anAnnotation()), "A summary");

        gitlab.verifyCreatesSummaryWithText("unable+to+create+gitlab+source+annotations");
    }


    private GitlabCredentials makeCredentials(String project) {
        // The merge request number 1 matches the merge_requests/1 path stubbed above. The base URL
        // points the uploader at the fake server.
        return new GitlabCredentials(project, "token", 1, gitlab.baseUrl());
    }
}
