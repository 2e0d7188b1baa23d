/*
 * Brings a pull request's comments in line with the current mutation-test annotations. Only
 * comments holding an encoded block count as tool comments. Each one whose decoded annotation is
 * no longer in the current list is deleted. If deletion fails, the comment is rewritten as
 * outdated. Only annotations not already found in a comment are posted. The optional summary
 * message then goes up as a top-level comment. With deleteOldSummaries set, the summary also
 * carries an encoded empty annotation. A later run therefore treats it as a tool comment and
 * removes it.
 */
package com.sylador.pitest.pr;

import com.sylador.pitest.annotation.AnnotationLevel;
import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.pr.model.Comment;
import com.sylador.pitest.pr.model.CommentEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class UploaderWorker {

    private static final Logger LOG = Logger.getGlobal();

    /**
     * Prefix for comments that could not be deleted; finding it means the outdated rewrite was
     * already done and is not repeated.
     */
    private static final String DELETED_MARKER = "_Outdated mutation test result_";

    /**
     * Markdown heading prefix put before each title; removed from lines when a comment is quoted
     * as outdated.
     */
    private static final String HEADER = "### ";

    private final AnnotationEncoder encoder;

    private final GitProviderApi api;

    private final boolean deleteOldSummaries;

    public UploaderWorker(GitProviderApi api, boolean deleteOldSummaries, EncodeStyle style) {
        this.api = api;
        this.deleteOldSummaries = deleteOldSummaries;
        this.encoder = new AnnotationEncoder(style);
    }

    public void execute(List<SourceAnnotation> annotations, String changeRequestMessage) {
        try {
            updateDiscussions(annotations);
            // An empty message posts no summary; the message must not be null, or isEmpty throws.
            if (!changeRequestMessage.isEmpty()) {
                api.createComment(Comment.topLevel(changeRequestMessage + markForFutureDeletion()));
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private String markForFutureDeletion() {
        if (deleteOldSummaries) {
            // The empty annotation decodes on the next run. Unless that run's list holds an equal
            // annotation, resolveDiscussionsWhereMutantsNoLongerExist deletes this summary.
            return "\n" + encoder.encode(new SourceAnnotation());
        } else {
            return "";
        }
    }

    private void updateDiscussions(List<SourceAnnotation> annotations) throws IOException {

        // Non-tool comments are dropped here and never touched afterwards.
        List<CommentEntity> existingComments = api.existingComments().stream()
                .filter(this::isPitestDiscussion)
                .collect(Collectors.toList());

        // Both steps work from the same snapshot of comments, so a comment deleted in this step
        // still counts as existing when new mutations are computed.
        resolveDiscussionsWhereMutantsNoLongerExist(annotations, existingComments);

        Set<SourceAnnotation> newMutations = findNewMutationsSinceLastRun(annotations, existingComments);

        createDiscussionsForNewMutations(newMutations);
    }

    private void createDiscussionsForNewMutations(Collection<SourceAnnotation> annotations) {
        LOG.info("Creating " + annotations.size() + " new comments");
        for (SourceAnnotation annotation : annotations) {
            AnnotationLevel level = AnnotationLevel.fromJsonString(annotation.getAnnotationLevel());
            api.createComment(toComment(annotation), level);
        }
    }

    private Comment toComment(SourceAnnotation annotation) {
        return Comment.annotation(makeContent(annotation), annotation.getFile(), annotation.getLine());
    }

    private Set<SourceAnnotation> findNewMutationsSinceLastRun(List<SourceAnnotation> annotations, List<CommentEntity> existingComments) {
        Set<SourceAnnotation> existingAnnotations = existingComments.stream()
                .flatMap(this::toSourceAnnotation)
                .collect(Collectors.toSet());

        // The set drops duplicate annotations, so equal annotations in the input produce one
        // comment. Matching depends on SourceAnnotation equality.
        Set<SourceAnnotation> newMutations = new HashSet<>(annotations);
        newMutations.removeAll(existingAnnotations);

        return newMutations;
    }

    private void resolveDiscussionsWhereMutantsNoLongerExist(List<SourceAnnotation> annotations, List<CommentEntity> existingComments) {
        for (CommentEntity comment : existingComments) {
            // A comment whose block fails to decode yields an empty set, and containsAll of an
            // empty set is true, so such comments are kept.
            Set<SourceAnnotation> discusses = toSourceAnnotation(comment).collect(Collectors.toSet());
            if (!annotations.containsAll(discusses)) {
                try {
                    // Read-only comments are reopened first; with the default reopenComment this
                    // is a no-op.
                    if (comment.isReadOnly()) {
                        LOG.info("Reopening comment " + comment.id());
                        api.reopenComment(comment.id());
                    }
                    LOG.info("Deleting stale comment " + comment.id());
                    api.deleteComment(comment.id());
                } catch (UncheckedIOException ex) {
                    LOG.warning("Couldn't delete comment");
                    if (!previouslyTriedDeletion(comment)) {
                        try {
                            api.updateComment(comment.id(), comment.contents().withMarkdown(staleComment(comment.contents().markdown())));
                        } catch (UncheckedIOException ex2) { //NOPMD
                            LOG.info("Can't update comment " + comment.id() + ". May be marked as resolved.");
                        }
                    }
                }
            }
        }
    }

    // Marks the comment as outdated and quotes its lines
    private String staleComment(String markdown) {
        // Example: a comment with lines "### T", "msg", "" and " <tag>…" becomes the marker
        // followed by "> T", "> msg", "> " and the untouched tag line.
        return DELETED_MARKER + "\n" + new BufferedReader(new StringReader(markdown)).lines().map(this::convertStaleCommentLine).collect(Collectors.joining("\n"));
    }

    private String convertStaleCommentLine(String line) {
        // Lines holding either style's start tag are kept unquoted, so the block still decodes and
        // the comment stays recognisable on later runs.
        if (!line.contains(EncodeStyle.LINK.startTag()) && !line.contains(EncodeStyle.XML.startTag())) { // don't escape encoded content
            // replace strips every "### " in the line, not only a leading one.
            return "> " + line.replace(HEADER, "");
        }
        return line;
    }

    private boolean previouslyTriedDeletion(CommentEntity comment) {
        return comment.contents().markdown().contains(DELETED_MARKER);
    }

    private Stream<SourceAnnotation> toSourceAnnotation(CommentEntity comment) {
        try {
            return encoder.decode(comment.contents().markdown());
        } catch (IOException | IllegalArgumentException ex) {
            return Stream.empty();
        }
    }

    private boolean isPitestDiscussion(CommentEntity comment) {
        return AnnotationEncoder.hasEncodedContent(comment.contents().markdown());
    }

    /**
     * Title as a heading, then the message, then the encoded block that lets later runs match this
     * comment to its annotation.
     */
    private String makeContent(SourceAnnotation annotation) {
        return HEADER + annotation.getTitle() +
                "\n" +
                annotation.getMessage() + "\n" +
                encoder.encode(annotation);
    }
}
