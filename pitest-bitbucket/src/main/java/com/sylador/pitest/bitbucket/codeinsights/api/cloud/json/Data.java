/*
 * Bean for one Cloud report figure: a title, a free type string and a value.
 */
package com.sylador.pitest.bitbucket.codeinsights.api.cloud.json;

/**
 * One figure shown on a report.
 */
public class Data {

    private String title;

    private String type;

    /**
     * A primitive long, so it is 0 until it is set.
     */
    private long value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
