/*
 * Describes where a thread sits: a file path plus optional start and end positions on the left and
 * right sides of the diff. of() builds a right-side range for new threads.
 */
package com.sylador.pitest.azure.json;

public class ThreadContext {
    private String filePath;
    private FilePosition leftFileEnd;
    private FilePosition leftFileStart;
    private FilePosition rightFileEnd;
    private FilePosition rightFileStart;

    public static ThreadContext of(String p, Integer line) {
        var tc = new ThreadContext();

        tc.setFilePath(p);

        var fp = new FilePosition();

        fp.setLine(line);
        fp.setOffset(1);

        tc.setRightFileStart(fp);

        // A new object is needed here; reusing the start position would set its offset to 256 and
        // make start and end the same object.
        fp = new FilePosition();

        fp.setLine(line);
        fp.setOffset(256);

        tc.setRightFileEnd(fp);

        return tc;
    }
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public FilePosition getLeftFileEnd() {
        return leftFileEnd;
    }

    public void setLeftFileEnd(FilePosition leftFileEnd) {
        this.leftFileEnd = leftFileEnd;
    }

    public FilePosition getLeftFileStart() {
        return leftFileStart;
    }

    public void setLeftFileStart(FilePosition leftFileStart) {
        this.leftFileStart = leftFileStart;
    }

    public FilePosition getRightFileEnd() {
        return rightFileEnd;
    }

    public void setRightFileEnd(FilePosition rightFileEnd) {
        this.rightFileEnd = rightFileEnd;
    }

    public FilePosition getRightFileStart() {
        return rightFileStart;
    }

    public void setRightFileStart(FilePosition rightFileStart) {
        this.rightFileStart = rightFileStart;
    }

}
