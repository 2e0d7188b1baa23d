package com.sylador.pitest.bitbucket.api.json.server;

/**
 * A Server comment, as read from the activity feed and as sent to create, update or reopen one.
 * id and version are boxed so that new comments leave them out.
 */
public class JsonComment {

    private Long id;

    private Integer version;

    private String text;

    private Anchor anchor;

    private String severity;

    private boolean threadResolved;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public boolean isThreadResolved() {
        return threadResolved;
    }

    public void setThreadResolved(boolean threadResolved) {
        this.threadResolved = threadResolved;
    }
}
