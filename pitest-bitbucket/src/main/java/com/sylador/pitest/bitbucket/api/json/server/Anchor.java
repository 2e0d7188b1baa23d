/*
 * Mutable JSON bean for a Server comment anchor. BitBucketServer.asAnchor fills all four fields
 * when it posts, and the activity feed hands one back through Value.commentAnchor when it reads.
 */
package com.sylador.pitest.bitbucket.api.json.server;

/**
 * Places a comment on a line of a file in the pull request's diff.
 */
public class Anchor {

    private String path;

    /**
     * A primitive, so it reads 0 when the JSON omits it.
     */
    private int line;

    /**
     * asAnchor always sets this to ADDED.
     */
    private String lineType;

    /**
     * asAnchor always sets this to TO.
     */
    private String fileType;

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

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
