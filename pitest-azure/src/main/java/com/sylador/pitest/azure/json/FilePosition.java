/*
 * Line and offset within a file, as a JSON bean, where boxed Integers leave absent values null.
 */
package com.sylador.pitest.azure.json;

public class FilePosition {
    private Integer line;
    private Integer offset;

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
