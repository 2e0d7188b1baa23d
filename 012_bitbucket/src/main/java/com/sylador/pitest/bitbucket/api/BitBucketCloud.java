package com.sylador.pitest.bitbucket.api;

import com.sylador.pitest.bitbucket.api.json.ConfiguredMapper;
import com.sylador.pitest.bitbucket.api.json.cloud.Comments;
import com.sylador.pitest.bitbucket.api.json.cloud.Content;
import com.sylador.pitest.bitbucket.api.json.cloud.Inline;
import com.sylador.pitest.bitbucket.api.json.cloud.JsonComment;
import com.sylador.pitest.bitbucket.api.json.cloud.Value;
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
import java.util.stream.Collectors;

public class BitBucketCloud implements GitProviderApi{

    private final BitBucketCredentials credentials;

    public BitBucketCloud(BitBucketCredentials credentials) {
        this.credentials = credentials;
    }

    public static GitProviderApi  connect(BitBucketCredentials credentials) {
        return new BitBucketCloud(credentials);
    }

    @Override
    public List<CommentEntity> existingComments() {
        // Only comments not marked deleted are requested. Later pages are fetched from the
        // server's complete next URL, so this query is only added to the first request.
        return fetchComments(URI.create(makePRUrlBase("/comments?q=deleted=false")));
    }

    @Override
    public void deleteComment(CommentId id) {
        SimpleHttpClient client = credentials.connect();
        // Cloud comment ids carry no version, so only the id goes into the path.
        client.delete(makePRUrlBase("/comments/"+id.id()));
    }

    @Override
    public void updateComment(CommentId id, Comment content) {
        // not implemented
    }

    private List<CommentEntity> fetchComments(URI url) {
        SimpleHttpClient client = credentials.connect();
        return client.get(url, this::asComments);
    }

    private List<CommentEntity> asComments(InputStream response) {
        try {
            Comments json = ConfiguredMapper.mapper().readValue(response, Comments.class);
            List<CommentEntity> comments = json.getValues().stream().map(this::jsonToComment).collect(Collectors.toList());
            // Pages are followed recursively until next is null. Each page opens its own client,
            // and the call depth grows with the page count.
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
        // An inline block makes this a file annotation at its 'from' line. A missing id throws
        // NullPointerException at longValue().
        if (value.getInline() != null) {
            comment = Comment.annotation(value.getContent().getRaw(), value.getInline().getPath(), value.getInline().getFrom());
        } else {
            comment = Comment.topLevel(value.getContent().getRaw());
        }
        return new CommentEntity(CommentId.unversioned(value.getId().longValue()), comment);
    }

    @Override
    public void createComment(Comment comment) {
        String json = asJson(comment);
        SimpleHttpClient client = credentials.connect();
        client.post(makePRUrlBase("/comments"), json);
    }


    private String asJson(Comment comment) {
        // An empty path means a top-level comment, so inline stays null.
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
     * The base URL has already lost one trailing slash. For example, base B, workspace w, repo r,
     * PR 5 and "/comments" give B/repositories/w/r/pullrequests/5/comments.
     */
    private String makePRUrlBase(String s) {
        return credentials.baseUrl()
                + "/repositories/" + credentials.workspace()
                + "/" + credentials.repoSlug()
                + "/pullrequests/" + credentials.pullRequestId()
                + s;
    }

}
