package com.sylador.pitest.bitbucket.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sylador.pitest.annotation.AnnotationLevel;
import com.sylador.pitest.bitbucket.api.json.ConfiguredMapper;
import com.sylador.pitest.bitbucket.api.json.server.Activities;
import com.sylador.pitest.bitbucket.api.json.server.Anchor;
import com.sylador.pitest.bitbucket.api.json.server.JsonComment;
import com.sylador.pitest.bitbucket.api.json.server.Value;
import com.sylador.pitest.pr.GitProviderApi;
import com.sylador.pitest.pr.http.SimpleHttpClient;
import com.sylador.pitest.pr.model.Comment;
import com.sylador.pitest.pr.model.CommentEntity;
import com.sylador.pitest.pr.model.CommentId;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BitBucketServer implements GitProviderApi {

    private final BitBucketCredentials credentials;

    BitBucketServer(BitBucketCredentials credentials) {
        this.credentials = credentials;
    }

    public static GitProviderApi connect(BitBucketCredentials credentials) {
        return new BitBucketServer(credentials);
    }

    /**
     * Gives one element when the Optional is present and none when it is empty.
     */
    static <T> Stream<T> optionalToStream(Optional<T> opt)
    {
        if ( opt.isPresent() )
            return Stream.of(opt.get());
        return Stream.empty();
    }

    @Override
    public void createComment(Comment comment, AnnotationLevel level) {
        String json = asJson(comment, null, level);
        SimpleHttpClient client = credentials.connect();
        client.post(makePRUrlBase("/comments"), json);
    }

    @Override
    public void createComment(Comment comment) {
        String json = asJson(comment, null, null);
        SimpleHttpClient client = credentials.connect();
        client.post(makePRUrlBase("/comments"), json);
    }

    @Override
    public List<CommentEntity> existingComments() {
        // The activities feed is read instead of a comments list. Entries without a comment are
        // dropped in jsonToComment.
        return fetchComments(URI.create(makePRUrlBase("/activities")), null);
    }

    @Override
    public void deleteComment(CommentId id) {
        SimpleHttpClient client = credentials.connect();
        // The version sent here is the one captured when the comment was fetched, so ids should
        // come from existingComments().
        client.delete(makePRUrlBase("/comments/"+id.id() + "?version="+id.version()));
    }

    @Override
    public void updateComment(CommentId id, Comment content) {
        SimpleHttpClient client = credentials.connect();
        // The body carries the id and version. Severity becomes NORMAL because no level is passed.
        String json = asJson(content, id, null);
        client.put(makePRUrlBase("/comments/"+id.id()), json);
    }

    private List<CommentEntity> fetchComments(URI uri, Integer start) {
        SimpleHttpClient client = credentials.connect();
        // The bare uri is passed on, so each follow-up page is built from the base URL and not
        // from one that already carries ?start.
        return client.get(pagedURL(uri, start), r -> asCommentEntities(uri,r));
    }

    private List<CommentEntity> asCommentEntities(URI uri, InputStream response) {
        try {
            Activities json = ConfiguredMapper.mapper().readValue(response, Activities.class);
            List<CommentEntity> comments = json
                    .getValues()
                    .stream()
                    .flatMap(this::jsonToComment)
                    .collect(Collectors.toList());
            // Paging continues while nextPageStart is non-null, with one recursive fetch and one
            // client per page.
            if (json.getNextPageStart() != null) {
                comments.addAll(fetchComments(uri, json.getNextPageStart()));
            }
            return comments;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private String pagedURL(URI uri, Integer start) {
        if (start == null) {
            return uri.toString();
        } else {
            // uri must have no query of its own, because "?start=" is appended directly.
            return uri.toString() + "?start=" + start;
        }
    }

    /**
     * Activities with no comment yield an empty stream, which flatMap skips. The thread-resolved
     * flag is kept on the entity.
     */
    private Stream<CommentEntity> jsonToComment(Value value) {
        return optionalToStream(Optional.ofNullable(value.getComment())
                .map(c -> new CommentEntity(
                        CommentId.versioned(c.getId().longValue(), c.getVersion()),
                        asComment(c, value.getCommentAnchor()),
                        c.isThreadResolved())));
    }

    private Comment asComment(JsonComment comment, Anchor anchor) {
        // Anchored comments become annotations at the anchor's line. Unanchored ones are
        // top-level.
        if (anchor != null) {
            return Comment.annotation(comment.getText(), anchor.getPath(), anchor.getLine());
        } else {
            return Comment.topLevel(comment.getText());
        }
    }

    /**
     * id is null for new comments. When it is given, its id and version go into the body for the
     * update.
     */
    private String asJson(Comment comment, CommentId id, AnnotationLevel level) {
        Anchor anchor = comment.path()
                .map(p -> asAnchor(comment, p))
                .orElse(null);

        JsonComment json = new JsonComment();
        json.setText(comment.markdown());
        json.setAnchor(anchor);
        json.setSeverity(determineSeverity(level));
        if (id != null) {
            json.setId(id.id());
            json.setVersion(id.version());
        }
        try {
            return ConfiguredMapper.mapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null and every level other than ERROR give NORMAL.
     */
    private String determineSeverity(AnnotationLevel level) {
        if (AnnotationLevel.ERROR == level) {
            return "BLOCKER";
        } else {
            return "NORMAL";
        }
    }

    private Anchor asAnchor(Comment comment, String path) {
        Anchor anchor = new Anchor();
        anchor.setPath(path);
        anchor.setLine(comment.line());
        // Every anchor targets an added line in the "TO" side of the diff.
        anchor.setFileType("TO");
        anchor.setLineType("ADDED");
        return anchor;
    }

    /**
     * For example, project P, repo r, PR 7 and "/activities" give
     * B/projects/P/repos/r/pull-requests/7/activities.
     */
    private String makePRUrlBase(String s) {
        return credentials.baseUrl()
                + "/projects/" + credentials.workspace()
                + "/repos/" + credentials.repoSlug()
                + "/pull-requests/" + credentials.pullRequestId()
                + s;
    }
}
