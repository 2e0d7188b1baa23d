/*
 * Handles the comments of a Bitbucket Server pull request through its REST API: it lists comments
 * from the activity feed, posts new ones with a severity, and edits, reopens or deletes existing
 * ones by id and version. Each call opens a new client from the credentials and builds its URL
 * from the project, repository and pull request id. Edits and deletes send a comment version, so
 * the instance keeps a map of the versions produced by its own reopens, and later updates and
 * deletes read from that map first. A reopen therefore has to go through the same instance as the
 * update or delete that follows it.
 */
package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.annotation.AnnotationLevel;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.sylador.pitest.bitbucket.api.json.ConfiguredMapper;
import com.sylador.pitest.bitbucket.api.json.server.Activities;
import com.sylador.pitest.bitbucket.api.json.server.Anchor;
import com.sylador.pitest.bitbucket.api.json.server.JsonComment;
import com.sylador.pitest.bitbucket.api.json.server.Value;
import com.sylador.pitest.pr.GitProviderApi;
import com.sylador.pitest.pr.ToolLogger;
import com.sylador.pitest.pr.http.SimpleHttpClient;
import com.sylador.pitest.pr.model.Comment;
import com.sylador.pitest.pr.model.CommentEntity;
import com.sylador.pitest.pr.model.CommentId;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BitBucketServer implements GitProviderApi {

    private final BitBucketCredentials credentials;
    private final ToolLogger log;

    /**
     * Versions of the comments this run reopened: every change to a comment, a reopen included,
     * raises its version by one.
     */
    private final Map<Long, Integer> reopenedVersions = new HashMap<>();

    BitBucketServer(BitBucketCredentials credentials, ToolLogger log) {
        this.credentials = credentials;
        this.log = log;
    }

    public static GitProviderApi connect(BitBucketCredentials credentials, ToolLogger log) {
        return new BitBucketServer(credentials, log);
    }

    /**
     * Same as Optional.stream: one element when present, empty otherwise.
     */
    static <T> Stream<T> optionalToStream(Optional<T> opt) {
        if (opt.isPresent()) {
            return Stream.of(opt.get());
        } else {
            return Stream.empty();
        }
    }

    @Override
    public void createComment(Comment comment, AnnotationLevel level) {
        // The null id keeps id and version out of the posted body.
        String json = asJson(comment, null, level);
        SimpleHttpClient client = credentials.connect(log);
        client.post(makePRUrlBase("/comments"), json);
    }

    @Override
    public void createComment(Comment comment) {
        // With no level, the severity written is NORMAL.
        String json = asJson(comment, null, null);
        SimpleHttpClient client = credentials.connect(log);
        client.post(makePRUrlBase("/comments"), json);
    }

    @Override
    public List<CommentEntity> existingComments() {
        return fetchComments(URI.create(makePRUrlBase("/activities")), null);
    }

    @Override
    public void deleteComment(CommentId id) {
        SimpleHttpClient client = credentials.connect(log);
        // The version read from the listing, or the one after this run's reopen, is sent along
        // with the id.
        client.delete(makePRUrlBase("/comments/" + id.id() + "?version=" + currentVersion(id)));
    }

    @Override
    public void updateComment(CommentId id, Comment content) {
        SimpleHttpClient client = credentials.connect(log);
        // The id in the body carries the current version, so an update made after this instance
        // reopened the comment sends the raised version.
        String json = asJson(content, CommentId.versioned(id.id(), currentVersion(id)), null);
        client.put(makePRUrlBase("/comments/" + id.id()), json);
    }

    @Override
    public void reopenComment(CommentId id) {
        SimpleHttpClient client = credentials.connect(log);
        JsonComment json = new JsonComment();
        json.setThreadResolved(false);
        // The body carries only the unresolved flag and the version, so the text and anchor are
        // left out.
        json.setVersion(id.version());
        try {
            client.put(makePRUrlBase("/comments/" + id.id()), ConfiguredMapper.mapper().writeValueAsString(json));
            // The version is recorded only after put returns, so if put or serialisation throws,
            // the listed version stays in use. For example, listed version 3 is sent, 4 is stored,
            // and a later delete sends ?version=4.
            reopenedVersions.put(id.id(), id.version() + 1);
        }
        catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private int currentVersion(CommentId id) {
        // Falls back to the version carried by the id when this instance has not reopened the
        // comment.
        return reopenedVersions.getOrDefault(id.id(), id.version());
    }

    private List<CommentEntity> fetchComments(URI uri, Integer start) {
        SimpleHttpClient client = this.credentials.connect(log);
        // The bare uri, not the paged one, is passed on, so each next page adds ?start= to the
        // plain activities URL instead of stacking parameters.
        return client.get(pagedURL(uri, start), r -> asCommentEntities(uri, r));
    }

    private List<CommentEntity> asCommentEntities(URI uri, InputStream response) {
        try {
            Activities json = ConfiguredMapper.mapper().readValue(response, Activities.class);
            List<CommentEntity> comments = json.getValues()
                    .stream()
                    .flatMap(this::jsonToComment)
                    .collect(Collectors.toList());

            // Pages are chained by nextPageStart; a page answering 25, for example, leads to a
            // request for /activities?start=25, whose entries follow the current page's.
            if (json.getNextPageStart() != null) {
                comments.addAll(fetchComments(uri, json.getNextPageStart()));
            }
            return comments;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private String pagedURL(URI uri, Integer start) {
        if (start == null)
            return uri.toString();
        return uri.toString() + "?start=" + start;
    }

    private Stream<CommentEntity> jsonToComment(Value value) {
        // Activities without a comment give an empty stream and drop out; the rest keep their id,
        // version and resolved state.
        return optionalToStream(Optional.ofNullable(value.getComment())
                .map(c -> new CommentEntity(CommentId.versioned(c.getId(), c.getVersion()), asComment(c, value.getCommentAnchor()), c.isThreadResolved())));
    }

    private Comment asComment(JsonComment comment, Anchor anchor) {
        // A comment anchor makes the comment an annotation on that path and line; otherwise it is
        // top-level.
        if (anchor != null) {
            return Comment.annotation(comment.getText(), anchor.getPath(), anchor.getLine());
        } else {
            return Comment.topLevel(comment.getText());
        }
    }

    private String asJson(Comment comment, CommentId id, AnnotationLevel level) {
        Anchor anchor = comment.path()
                .map(p -> asAnchor(comment, p))
                .orElse(null);

        JsonComment json = new JsonComment();
        json.setText(comment.markdown());
        json.setAnchor(anchor);
        json.setSeverity(determineSeverity(level));
        // Only updates pass an id; creates leave id and version unset in the body.
        if (id != null) {
            json.setId(id.id());
            json.setVersion(id.version());
        }
        try {
            return ConfiguredMapper.mapper().writeValueAsString(json);
        }
        catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String determineSeverity(AnnotationLevel level) {
        // Only ERROR gives BLOCKER; every other level, null included, gives NORMAL.
        if (AnnotationLevel.ERROR == level)
            return "BLOCKER";
        else
            return "NORMAL";
    }

    private Anchor asAnchor(Comment comment, String path) {
        Anchor anchor = new Anchor();
        anchor.setPath(path);
        anchor.setLine(comment.line());
        // Every anchor is set to the TO file side and the ADDED line type, regardless of the
        // comment.
        anchor.setFileType("TO");
        anchor.setLineType("ADDED");
        return anchor;
    }

    private String makePRUrlBase(String path) {
        return expandBase(this.credentials.baseUrl())
                + "/projects/"
                + this.credentials.workspace()
                + "/repos/"
                + this.credentials.repoSlug()
                + "/pull-requests/"
                + this.credentials.pullRequestId()
                + path;
    }

    private String expandBase(String url) {
        // A base ending in "rest" gets "/api/1.0" appended, so "host/rest" becomes
        // "host/rest/api/1.0". Because the credentials strip one trailing slash, "host/rest/" is
        // expanded as well, while any other base is used unchanged.
        if (url.endsWith("rest")) {
            return url + "/api/1.0";
        }
        return url;
    }
}
