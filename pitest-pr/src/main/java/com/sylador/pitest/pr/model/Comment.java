/*
 * Immutable content of a comment to post: markdown plus an optional file path and line. topLevel
 * leaves both position fields null, meaning a general pull-request comment. annotation pins the
 * comment to a source line. withMarkdown keeps the position and replaces only the text, which is
 * how outdated comments are rewritten in place.
 */
package com.sylador.pitest.pr.model;

import java.util.Optional;

public class Comment {
    private final String markdown;
    private final Integer line;

    private final String path;

    Comment(String markdown, Integer line, String path) {
        this.markdown = markdown;
        this.line = line;
        this.path = path;
    }

    public static Comment topLevel(String markdown) {
        return new Comment(markdown, null, null);
    }

    /**
     * Takes path before line, the reverse of the constructor's order.
     */
    public static Comment annotation(String markdown, String path, Integer line) {
        return new Comment(markdown, line, path);
    }

    public CommentEntity asEntity(CommentId id) {
        return new CommentEntity(id, this);
    }

    public String markdown() {
        return markdown;
    }

    /**
     * The path comes back as an Optional, but the line is returned as a possibly null Integer.
     */
    public Optional<String> path() {
        return Optional.ofNullable(path);
    }

    public Integer line() {
        return line;
    }

    public Comment withMarkdown(String markdown) {
        return new Comment(markdown, this.line, this.path);
    }

    @Override
    public String toString() {
        return "Comment{" +
                "markdown='" + markdown + '\'' +
                ", line=" + line +
                ", path='" + path + '\'' +
                '}';
    }
}
