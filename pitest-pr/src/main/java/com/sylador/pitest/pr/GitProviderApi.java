/*
 * Comment operations a pull-request host must provide: list, create, update and delete. The
 * level-aware create and reopenComment have defaults, so an implementation overrides them only
 * when the host supports them.
 */
package com.sylador.pitest.pr;

import com.sylador.pitest.annotation.AnnotationLevel;
import com.sylador.pitest.pr.model.Comment;
import com.sylador.pitest.pr.model.CommentEntity;
import com.sylador.pitest.pr.model.CommentId;

import java.util.List;

public interface GitProviderApi {
    default void createComment(Comment comment, AnnotationLevel annotationLevel) {
        // The level is ignored here; the comment is posted as a plain create.
        createComment(comment);
    }

    void createComment(Comment comment);

    List<CommentEntity> existingComments();

    void deleteComment(CommentId id);

    void updateComment(CommentId id, Comment updated);

    /**
     * Does nothing by default, so UploaderWorker's reopen-before-delete step is harmless on hosts
     * without read-only comments.
     */
    default void reopenComment(CommentId id) {
    }
}
