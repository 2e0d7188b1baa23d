package com.sylador.pitest.bitbucket.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra fields in the JSON are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Inline {

    private String path;

    private int from;

    /**
     * Jackson uses this no-argument constructor, then the setters, to build instances.
     */
    public Inline() {

    }

    public Inline(String path, int from) {
        this.path = path;
        this.from = from;
    }

    public String getPath() {
        return this.path;
    }

    public int getFrom() {
        return from;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
