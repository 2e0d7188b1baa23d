/*
 * Drives PRUploader.execute against a mocked GitProviderApi to pin down how it reconciles mutation
 * annotations with comments already on a pull request. Each test stubs existingComments with
 * comments built by encoding annotations through AnnotationEncoder. It then runs execute with the
 * current annotations, the summary text and the empty-mutant flag, and verifies which create,
 * delete, update and reopen calls reach the API. The cases cover summary creation, skipping
 * annotations that already have a comment, deleting stale comments, rewriting them when deletion
 * throws, reopening resolved ones, and leaving unrelated or undecodable comments alone.
 */
package com.sylador.pitest.pr;

import com.sylador.pitest.annotation.AnnotationLevel;
import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.SourceAnnotationMother;
import com.sylador.pitest.pr.model.Comment;
import com.sylador.pitest.pr.model.CommentEntity;
import com.sylador.pitest.pr.model.CommentId;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.Mockito;

import static com.sylador.pitest.pr.model.CommentId.unversioned;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

class PRUploaderTest {


    /**
     * The uploader and the annotationToComment helpers both use link style, so the stubbed
     * existing comments carry markers the uploader can decode and match.
     */
    PRUploader underTest = new PRUploader(EncodeStyle.LINK);

    /**
     * Left unstubbed, Mockito returns an empty list from existingComments, so tests that skip
     * setupCommentsFor run against a pull request with no prior comments.
     */
    GitProviderApi api = mock(GitProviderApi.class);

    @Test
    void createsCommentsOnPullRequests() throws Exception {
        // With no annotations and no existing comments, the only comment created is the summary.
        underTest.execute(api, Collections.emptyList(),"summary", false);
        verify(api).createComment(argThat(hasText("summary")));
    }

    @Test
    void doesNotCreateSummaryWhenTextEmpty() throws Exception {
        // An empty summary suppresses the summary comment, and with no annotations nothing is
        // created at all.
        underTest.execute(api,Collections.emptyList(),"", false);
        verify(api, never()).createComment(any(Comment.class));
    }

    @Test
    void addsEmptyMutantToSummaryWhenFlagSet() throws IOException {
        underTest.execute(api,Collections.emptyList(),"summary", true);
        // With the flag true the summary also carries a link-style marker; the expected text is
        // fixed, so any change to how that encoding is produced breaks this test.
        verify(api).createComment(argThat(hasText("[pitest]: # (eyJsaW5lIjowfQ== --)")));
    }

    @Test
    void createsCommentsForNewMutantsOnly() throws Exception {
        SourceAnnotation newAnnotation = SourceAnnotationMother.anAnnotation();
        newAnnotation.setTitle("This is not good");
        SourceAnnotation existing = SourceAnnotationMother.anAnnotation();
        existing.setTitle("existing");

        // Only existing is stubbed as already on the pull request, so only newAnnotation should be
        // posted.
        setupCommentsFor(existing);

        underTest.execute(api, Arrays.asList(newAnnotation, existing),"", false);

        // New annotations go through the two-argument createComment with a level, and for the
        // mother's default annotation that level is AnnotationLevel.INFO.
        verify(api).createComment(argThat(hasText("This is not good")), eq(AnnotationLevel.INFO));
        verify(api, never()).createComment(argThat(hasText("existing")));
        // Both createComment overloads are checked so the existing annotation cannot be reposted
        // through either one.
        verify(api, never()).createComment(argThat(hasText("existing")), any());
    }

    @Test
    void ignoresCommentsWhoseEncodedContentIsMalformed() throws Exception {
        // An edited comment keeps the marker but its content no longer decodes.
        setupCommentsFor(singletonList(Comment.annotation("[pitest]: # (edited by hand --)", "foo", 1)
                .asEntity(CommentId.unversioned(1))));

        // The undecodable comment must neither stop execute nor count as a match, so the fresh
        // annotation is still posted.
        underTest.execute(api, singletonList(SourceAnnotationMother.anAnnotation()), "", false);

        verify(api).createComment(any(Comment.class), any());
    }

    @Test
    void deletesCommentsForStaleMutants() throws Exception {

        SourceAnnotation staleAnnotation = SourceAnnotationMother.anAnnotation();
        staleAnnotation.setTitle("I'm gone now");

        SourceAnnotation existing = SourceAnnotationMother.anAnnotation();
        existing.setTitle("still_here");

        // Distinct ids 1 and 2 let each deletion be verified separately; only the comment whose
        // annotation is no longer passed to execute goes.
        CommentEntity staleComment = annotationToComment(staleAnnotation).asEntity(CommentId.unversioned(1));
        CommentEntity liveComment = annotationToComment(existing).asEntity(CommentId.unversioned(2));

        setupCommentsFor(Arrays.asList(staleComment, liveComment));

        underTest.execute(api, singletonList(existing) ,"", false);

        verify(api).deleteComment(staleComment.id());
        verify(api, never()).deleteComment(liveComment.id());
    }

    @Test
    void updatesCommentsWhenCannotDelete() throws Exception {

        SourceAnnotation staleAnnotation = SourceAnnotationMother.anAnnotation();
        staleAnnotation.setTitle("I'm gone now");


        CommentEntity staleComment = annotationToComment(staleAnnotation).asEntity(CommentId.unversioned(1));

        setupCommentsFor(singletonList(staleComment));

        // Every deleteComment throws, which forces the fallback where the stale comment is
        // rewritten as outdated instead of removed.
        doThrow(new UncheckedIOException(new IOException())).when(api).deleteComment(any(CommentId.class));

        underTest.execute(api, emptyList() ,"", false);

        verify(api).deleteComment(staleComment.id());
        // Deletion is still attempted first; the update with the outdated marker happens only
        // after it fails.
        verify(api).updateComment(eq(staleComment.id()), argThat(hasText("_Outdated mutation test result_")));

    }

    @Test
    void reopensResolvedComments() throws Exception {
        SourceAnnotation staleAnnotation = SourceAnnotationMother.anAnnotation();
        staleAnnotation.setTitle("I'm gone now");


        // The third constructor argument set to true is what leads execute to call reopenComment
        // on this stale comment.
        CommentEntity comment = new CommentEntity(CommentId.unversioned(1), annotationToComment(staleAnnotation), true);
        setupCommentsFor(singletonList(comment));


        underTest.execute(api, emptyList() ,"", false);

        verify(api).reopenComment(comment.id());
        // After reopening, the stale comment is still deleted.
        verify(api).deleteComment(any(CommentId.class));
    }

    @Test
    void doesNotTryToReopenUnresolvedComments() throws Exception {
        SourceAnnotation staleAnnotation = SourceAnnotationMother.anAnnotation();
        staleAnnotation.setTitle("I'm gone now");


        CommentEntity comment = annotationToComment(staleAnnotation).asEntity(CommentId.unversioned(1));

        setupCommentsFor(singletonList(comment));


        underTest.execute(api, emptyList() ,"", false);

        // The entity from asEntity, unlike the one built above, is not reopened.
        verify(api, never()).reopenComment(comment.id());
    }

    @Test
    void blockCommentsUndeletableAnnotations() throws Exception {
        SourceAnnotation staleAnnotation = SourceAnnotationMother.anAnnotation();
        staleAnnotation.setTitle("a mutant");

        Comment staleComment = annotationToComment(staleAnnotation);


        // A heading and a line of text are placed before the encoded marker, giving the comment
        // human-written content to keep.
        CommentEntity existingComment = staleComment.withMarkdown("### Title\n" +
                "some info \n" + staleComment.markdown()).asEntity(CommentId.unversioned(1));

        setupCommentsFor(singletonList(existingComment));

        doThrow(new UncheckedIOException(new IOException())).when(api).deleteComment(any(CommentId.class));

        underTest.execute(api, emptyList() ,"", false);

        verify(api).deleteComment(existingComment.id());
        // When deletion fails, that earlier text comes back block-quoted: "### Title" becomes ">
        // Title" and "some info " becomes "> some info".
        verify(api).updateComment(eq(existingComment.id()), argThat(hasText("> Title\n" +
                "> some info")));
    }

    @Test
    void doesNotUpdateCommentsPreviousUpdatedAfterFailedDeletion() throws Exception {
        SourceAnnotation staleAnnotation = SourceAnnotationMother.anAnnotation();
        staleAnnotation.setTitle("a mutant");

        Comment staleComment = annotationToComment(staleAnnotation);


        // The body already begins with the outdated marker, as a comment left by an earlier failed
        // deletion would.
        CommentEntity existingComment = staleComment.withMarkdown("_Outdated mutation test result_ " + staleComment.markdown())
                .asEntity(CommentId.unversioned(1));

        setupCommentsFor(singletonList(existingComment));

        doThrow(new UncheckedIOException(new IOException())).when(api).deleteComment(any(CommentId.class));

        underTest.execute(api, emptyList() ,"", false);

        verify(api).deleteComment(existingComment.id());
        // Deletion is tried again, but no second update is made, so the outdated text is not
        // stacked a second time.
        verify(api, never()).updateComment(eq(existingComment.id()), any(Comment.class));
    }

    @Test
    void doesNotDeleteNonPitestComments() throws Exception {

        // This comment mentions pitest but carries no marker, so it must survive while the real
        // stale comment with id 101 is deleted.
        CommentEntity notPitest = Comment.annotation("I mention pitest but am just a normal comment",
                "foo", 1).asEntity(CommentId.unversioned(42));


        CommentEntity stale = annotationToComment(SourceAnnotationMother.anAnnotation(), EncodeStyle.LINK)
                .asEntity(CommentId.unversioned(101));

        setupCommentsFor(Arrays.asList(notPitest, stale));

        underTest.execute(api, emptyList() ,"", false);

        verify(api, never()).deleteComment(unversioned(42));
        verify(api).deleteComment(unversioned(101));
    }

    private void setupCommentsFor(SourceAnnotation... annotations){
        // The array index becomes the unversioned id, so the first annotation gets id 0, the
        // second id 1.
        List<CommentEntity> comments =  IntStream.range(0, annotations.length)
                .mapToObj(i -> new CommentEntity(unversioned(i), annotationToComment(annotations[i])))
                .collect(toList());

        setupCommentsFor(comments);
    }

    private void setupCommentsFor(List<CommentEntity> comments){
        // Each execute call in the test sees this list as the comments already on the pull
        // request.
        Mockito.when(api.existingComments()).thenReturn(comments);
    }

    Comment annotationToComment(SourceAnnotation annotation) {
        return annotationToComment(annotation, EncodeStyle.LINK);
    }

    /**
     * Builds a comment as the uploader would find it: the encoded annotation as the markdown,
     * placed at the annotation's file and line.
     */
    Comment annotationToComment(SourceAnnotation annotation, EncodeStyle style) {
        AnnotationEncoder encoder = new AnnotationEncoder(style);
        return Comment.annotation(encoder.encode(annotation),
                annotation.getFile(), annotation.getLine());
    }


    /**
     * Matches on a substring of the markdown, so expected text can be a fragment such as a title
     * or the outdated marker inside a larger body.
     */
    private ArgumentMatcher<Comment> hasText(String text) {
        return new ArgumentMatcher<Comment>() {
            @Override
            public boolean matches(Comment comment) {
                return comment.markdown().contains(text);
            }
        };
    }


}
