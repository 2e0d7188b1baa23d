/*
 * Jackson bean for a pull request thread that holds its id, comments, thread context and deleted
 * flag, mapped through its getters and setters.
 */
package com.sylador.pitest.azure.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AzureThread {
    /**
     * Boxed Integer, so an absent id stays null rather than 0.
     */
    private Integer id;
    private List<AzureComment> comments;
    private ThreadContext threadContext;
    /**
     * Names the JSON property isDeleted explicitly, matching the getIsDeleted and setIsDeleted
     * accessors.
     */
    @JsonProperty("isDeleted")
    private boolean isDeleted;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<AzureComment> getComments() {
        return comments;
    }

    public void setComments(List<AzureComment> comments) {
        this.comments = comments;
    }

    public ThreadContext getThreadContext() {
        return threadContext;
    }

    public void setThreadContext(ThreadContext threadContext) {
        this.threadContext = threadContext;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
