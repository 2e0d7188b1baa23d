package com.sylador.pitest.bitbucket.api.json.server;

/**
 * One activity. comment is null for activities that are not comments, and commentAnchor is null
 * for comments not attached to a file line.
 */
public class Value {

    private JsonComment comment;

    private Anchor commentAnchor;

    public JsonComment getComment() {
        return comment;
    }

    public void setComment(JsonComment comment) {
        this.comment = comment;
    }

    public Anchor getCommentAnchor() {
        return commentAnchor;
    }

    public void setCommentAnchor(Anchor commentAnchor) {
        this.commentAnchor = commentAnchor;
    }
}
