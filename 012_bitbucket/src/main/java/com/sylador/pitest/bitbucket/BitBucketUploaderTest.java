package com.sylador.pitest.bitbucket;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.SourceAnnotationMother;
import com.sylador.pitest.bitbucket.api.BitBucket;
import com.sylador.pitest.bitbucket.api.model.Comment;
import com.sylador.pitest.bitbucket.api.model.CommentEntity;
import com.sylador.pitest.bitbucket.api.model.CommentId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatcher;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class BitBucketUploaderTest {

    AnnotationEncoder encoder = new AnnotationEncoder();
    BitBucketUploader underTest = new BitBucketUploader();

    BitBucket api = mock(BitBucket.class);

    @Test
    void createsCommentsOnPullRequests() throws Exception {
        underTest.execute(api, Collections.emptyList(), "summary");

        verify(api).createComment(argThat(hasText("summary")));
    }

    @Test
    void doesNotCreateSummaryWhenTextEmpty() throws Exception {
        underTest.execute(api, Collections.emptyList(), "");

        // An empty summary posts nothing, and with no annotations either, createComment is never
        // called.
        verify(api, never()).createComment(any(Comment.class));
    }

    @Test
    void createsCommentsForNewMutantsOnly() throws Exception {
        SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();
        annotation.setTitle("This is not good");

        SourceAnnotation existing = SourceAnnotationMother.anAnnotation();
        existing.setTitle("existing");

        setupCommentsFor(existing);

        // Both annotations are passed, but only the one without a matching existing comment may be
        // posted.
        underTest.execute(api, Arrays.asList(annotation, existing), "");

        verify(api).createComment(argThat(hasText("This is not good")));
        verify(api, never()).createComment(argThat(hasText("existing")));
    }

    @Test
    void deletesCommentsForStaleMutants() throws Exception {
        SourceAnnotation oldMutant = SourceAnnotationMother.anAnnotation();
        oldMutant.setTitle("I'm gone now");

        SourceAnnotation stillHere = SourceAnnotationMother.anAnnotation();
        stillHere.setTitle("still_here");

        CommentEntity oldComment = annotationToComment(oldMutant).asEntity(CommentId.unversioned(1));
        CommentEntity activeComment = annotationToComment(stillHere).asEntity(CommentId.unversioned(2));

        setupCommentsFor(Arrays.asList(oldComment, activeComment));

        // oldMutant is left out of the current run, so its comment is stale and must be deleted.
        underTest.execute(api, Arrays.asList(stillHere), "");

        verify(api).deleteComment(oldComment.id());
        verify(api, never()).deleteComment(activeComment.id());

    }

    @Test
    void doesNotDeleteNonePitestComments() throws Exception {

        // This comment mentions pitest but carries no encoded marker, so the uploader must not
        // treat it as its own.
        CommentEntity comment = Comment.annotation("I mention pitest but am just a normal comment", "foo", 1).asEntity(CommentId.unversioned(42));

        CommentEntity pitestComment = annotationToComment(SourceAnnotationMother.anAnnotation()).asEntity(CommentId.unversioned(101));

        setupCommentsFor(Arrays.asList(comment, pitestComment));


        // With no current annotations every encoded comment is stale, so 101 is removed while 42
        // stays.
        underTest.execute(api, Arrays.asList(), "");

        verify(api, never()).deleteComment(CommentId.unversioned(42));

        verify(api).deleteComment(CommentId.unversioned(101));
    }

    private void setupCommentsFor(SourceAnnotation... annotations) throws Exception {

        // Ids follow the array index (0, 1, ...), so each stubbed comment has a distinct id.
        List<CommentEntity> comments = IntStream.range(0, annotations.length)
                .mapToObj(i -> new CommentEntity(
                        CommentId.unversioned(i),
                                annotationToComment(annotations[i])))
                .collect(Collectors.toList());

        setupCommentsFor(comments);

    }

    private void setupCommentsFor( List<CommentEntity> comments) throws Exception{

        when(api.existingComments()).thenReturn(comments);
    }

    Comment annotationToComment(SourceAnnotation annotation) {
        // Builds the comment from the encoded annotation so the uploader can decode and match it.
        return Comment.annotation(encoder.encode(annotation), annotation.getFile(), annotation.getLine());
    }

    private ArgumentMatcher<Comment> hasText(String text) {
        // This is a substring match, so the text may sit anywhere in the markdown.
        return comment -> comment.markdown().contains(text);
    }


}
