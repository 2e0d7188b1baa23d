/*
 * Getter and setter bean for a Cloud Code Insights annotation. The fields and accessors keep the
 * snake_case JSON names, so Jackson's default bean naming yields external_id and annotation_type
 * as they stand.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.cloud.json;

/**
 * One Cloud annotation on a line of a file, identified by its external id.
 */
public class Annotation {

    /**
     * The id that marks this annotation within its report. Nothing here checks that it is unique.
     */
    private String external_id;

    private String annotation_type;

    private String path;

    /**
     * A primitive, so it is 0 until it is set.
     */
    private int line;

    private String title;

    private String summary;

    /**
     * A free string, passed through without any check on its value.
     */
    private String severity;

    /**
     * May stay null; nothing in this bean requires it.
     */
    private String link;

    public String getExternal_id() {
        return external_id;
    }

    public void setExternal_id(String external_id) {
        this.external_id = external_id;
    }

    public String getAnnotation_type() {
        return annotation_type;
    }

    public void setAnnotation_type(String annotation_type) {
        this.annotation_type = annotation_type;
    }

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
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
