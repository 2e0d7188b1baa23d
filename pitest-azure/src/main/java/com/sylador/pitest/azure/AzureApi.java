/*
 * Reads, creates and deletes pull-request comments as Azure DevOps threads. Each call gets a new
 * client from the connection and targets a URL built from the connection's base, the pull-request
 * number and the API version. Reading parses the thread list, drops deleted threads and turns each
 * one into either a top-level comment or a file annotation. Creating sends a thread holding one
 * comment, with a file context only when the comment has a path.
 */
package com.sylador.pitest.azure;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sylador.pitest.azure.json.AzureComment;
import com.sylador.pitest.azure.json.AzureThread;
import com.sylador.pitest.azure.json.ThreadContext;
import com.sylador.pitest.azure.json.Threads;
import com.sylador.pitest.pr.ConfiguredMapper;
import com.sylador.pitest.pr.GitProviderApi;
import com.sylador.pitest.pr.http.SimpleHttpClient;
import com.sylador.pitest.pr.model.Comment;
import com.sylador.pitest.pr.model.CommentEntity;
import com.sylador.pitest.pr.model.CommentId;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AzureApi implements GitProviderApi {

    private final AzureConnection connection;
    /**
     * Pull-request number placed into every URL that url() builds.
     */
    private final int pr;

    public AzureApi(AzureConnection connection, int pr) {
        this.connection = connection;
        this.pr = pr;
    }

    @Override
    public List<CommentEntity> existingComments() {
        SimpleHttpClient client = connection.connect();
        // The response stream is handed to asComments, which parses it into entities.
        return client.get(url("/threads"), this::asComments);
    }

    @Override
    public void deleteComment(CommentId id) {
        SimpleHttpClient client = connection.connect();
        // The id is the thread id, as set by asCommentEntity, so this removes the thread's first
        // comment (id 1) and not the thread itself.
        client.delete(url("/threads/" + id.id() + "/comments/1"));
    }

    @Override
    public void updateComment(CommentId id, Comment content) {
        // not currently supported for this provider
    }

    @Override
    public void createComment(Comment comment) {
        // The body is serialized before a client is opened, so a serialization failure is thrown
        // before any request is made.
        var json = asJson(comment);
        SimpleHttpClient client = connection.connect();
        client.post(url("/threads"), json);
    }

    /**
     * Jackson read errors are rethrown unchecked, so a bad response fails the whole read.
     */
    private List<CommentEntity> asComments(InputStream response) {
        try {
            Threads threads = ConfiguredMapper.mapper().readValue(response, Threads.class);
            return threads.getValue().stream()
                    .filter(t -> !t.getIsDeleted())
                    .map(this::asCommentEntity)
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private CommentEntity asCommentEntity(AzureThread azureThread) {
        // All comments in the thread are merged into one body; comments "a" and "b" give "a\nb".
        var content = azureThread.getComments().stream()
            .map(ac -> ac.getContent())
            .collect(Collectors.joining("\n"));

        var context = azureThread.getThreadContext();

        // Threads without a file context are top-level comments; the others become annotations on
        // the file path at the line chosen by getLine.
        if(context == null)  {
            return new CommentEntity(CommentId.unversioned(azureThread.getId().longValue()),
                    Comment.topLevel(content));
        } else {
            var comment = Comment.annotation(
                content,
                azureThread.getThreadContext().getFilePath(),
                getLine(azureThread));

            return new CommentEntity(CommentId.unversioned(azureThread.getId().longValue()), comment);
        }
    }

    /**
     * Uses the right-side start line first, then the left-side start line, and returns 0 when
     * neither is set.
     */
    private int getLine(AzureThread azureThread) {
        ThreadContext threadContext = azureThread.getThreadContext();
        if (threadContext.getRightFileStart() != null) {
            return azureThread.getThreadContext().getRightFileStart().getLine();
        } else if (threadContext.getLeftFileStart() != null) {
            return azureThread.getThreadContext().getLeftFileStart().getLine();
        } else {
            return 0;
        }
    }

    private String asJson(Comment comment) {
        var t = new AzureThread();
        // A new thread always carries exactly one comment, holding the markdown.
        t.setComments(Arrays.asList(AzureComment.comment(comment.markdown())));

        // The path gets a leading slash, so "src/A.java" becomes "/src/A.java"; comments without a
        // path get no context and post as top-level threads.
        comment.path().ifPresent(p ->
            t.setThreadContext(ThreadContext.of("/" + p, comment.line())));

        try {
            return ConfiguredMapper.mapper().writeValueAsString(t);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    private String url(String location) {
        // For PR 7 and location "/threads" this gives
        // "{base}pullRequests/7/threads?api-version=6.0".
        return connection.urlBase() + "pullRequests/" + pr + location + "?api-version=" + connection.apiVersion();
    }

}
