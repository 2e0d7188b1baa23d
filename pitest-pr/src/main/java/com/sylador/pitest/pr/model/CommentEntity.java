/*
 * A fetched comment: its Comment contents, the CommentId used for later update or delete calls,
 * and a readOnly flag. The two-argument constructor sets the flag to false. UploaderWorker reopens
 * read-only comments before deleting them.
 */
package com.sylador.pitest.pr.model;

public final class CommentEntity {
    private final CommentId id;
    private final Comment comment;
    private final boolean readOnly;

    public CommentEntity(CommentId id, Comment comment) {
        this(id, comment, false);
    }

    public CommentEntity(CommentId id, Comment comment, boolean readOnly) {
        this.id = id;
        this.comment = comment;
        this.readOnly = readOnly;
    }

    public CommentId id() {
        return id;
    }

    public Comment contents() {
        return comment;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString() {
        return "CommentEntity{" +
                "id=" + id +
                ", comment=" + comment +
                ", readOnly=" + readOnly +
                '}';
    }
}
