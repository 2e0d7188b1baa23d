/*
 * Bean for a Server Code Insights annotation. It has no external id, title or type, and the text
 * goes in message.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.server.json;

/**
 * One Server annotation on a line of a file.
 */
public class Annotation {

    private String path;

    /**
     * A primitive, so it is 0 until it is set.
     */
    private int line;

    private String message;

    private String severity;

    /**
     * May stay null; nothing here requires it.
     */
    private String link;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
