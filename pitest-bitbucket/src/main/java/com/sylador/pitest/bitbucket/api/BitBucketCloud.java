/*
 * Handles the comments of a Bitbucket Cloud pull request: it lists, creates and deletes them, and
 * leaves updates as a no-op. Every request opens a fresh client through the credentials and builds
 * its URL from the workspace, repository slug and pull request id held there. Listings are parsed
 * from JSON pages, following each page's next link until none is left. Inline comments become file
 * annotations and the rest become top-level comments.
 */
package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.bitbucket.api.json.ConfiguredMapper;
import com.sylador.pitest.bitbucket.api.json.cloud.Comments;
import com.sylador.pitest.bitbucket.api.json.cloud.Content;
import com.sylador.pitest.bitbucket.api.json.cloud.Inline;
import com.sylador.pitest.bitbucket.api.json.cloud.JsonComment;
import com.sylador.pitest.bitbucket.api.json.cloud.Value;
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
import java.util.List;
import java.util.stream.Collectors;

public class BitBucketCloud implements GitProviderApi {

    private final BitBucketCredentials credentials;
    private final ToolLogger log;

    public BitBucketCloud(BitBucketCredentials credentials, ToolLogger log) {
        this.credentials = credentials;
        this.log = log;
    }

    public static GitProviderApi connect(BitBucketCredentials credentials, ToolLogger log) {
        return new BitBucketCloud(credentials, log);
    }

    @Override
    public List<CommentEntity> existingComments() {
        // The query keeps comments marked deleted out of the listing.
        return fetchComments(URI.create(makePRUrlBase("/comments?q=deleted=false")));
    }

    @Override
    public void deleteComment(CommentId id) {
        SimpleHttpClient client = this.credentials.connect(log);
        client.delete(makePRUrlBase("/comments/" + id.id()));
    }

    @Override
    public void updateComment(CommentId id, Comment content) {
        // comments are not updated in place
    }

    private List<CommentEntity> fetchComments(URI url) {
        SimpleHttpClient client = this.credentials.connect(log);
        return client.get(url, this::asComments);
    }

    private List<CommentEntity> asComments(InputStream response) {
        try {
            Comments json = ConfiguredMapper.mapper().readValue(response, Comments.class);
            List<CommentEntity> comments = json.getValues()
                    .stream()
                    .map(this::jsonToComment)
                    .collect(Collectors.toList());
            // Each further page is fetched with its own request and appended after the current
            // page, so results keep page order and the recursion is as deep as the number of
            // pages.
            if (json.getNext() != null) {
                comments.addAll(fetchComments(json.getNext()));
            }
            return comments;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private CommentEntity jsonToComment(Value value) {
        Comment comment;
        // A comment with inline data becomes an annotation on that path and its "from" line; one
        // without stays a top-level comment.
        if (value.getInline() != null) {
            comment = Comment.annotation(value.getContent().getRaw(), value.getInline().getPath(), value.getInline().getFrom());
        } else {
            comment = Comment.topLevel(value.getContent().getRaw());
        }
        // Cloud ids carry no version, so the entity is built with an unversioned id.
        return new CommentEntity(CommentId.unversioned(value.getId()), comment);
    }

    @Override
    public void createComment(Comment comment) {
        String json = asJson(comment);
        SimpleHttpClient client = credentials.connect(log);
        client.post(makePRUrlBase("/comments"), json);
    }

    private String asJson(Comment comment) {
        // Only a comment with a path gets an inline block holding the path and line; otherwise
        // inline stays null and the comment is posted at pull request level.
        Inline inline = comment.path()
                .map(p -> new Inline(p, comment.line()))
                .orElse(null);
        Content content = new Content();
        content.setRaw(comment.markdown());

        JsonComment json = new JsonComment();
        json.setContent(content);
        json.setInline(inline);

        try {
            return ConfiguredMapper.mapper().writeValueAsString(json);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Appends the given path to baseUrl/repositories/{workspace}/{repoSlug}/pullrequests/{id}; for
     * example, workspace "team", slug "app", id 7 and path "/comments" give
     * ".../repositories/team/app/pullrequests/7/comments".
     */
    private String makePRUrlBase(String path) {
        return this.credentials.baseUrl()
                + "/repositories/"
                + this.credentials.workspace()
                + "/"
                + this.credentials.repoSlug()
                + "/pullrequests/"
                + this.credentials.pullRequestId()
                + path;
    }
}
