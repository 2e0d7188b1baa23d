/*
 * Holds a path and an int position that Jackson maps to and from JSON, set either through the
 * two-argument constructor or through setters after the no-argument one.
 */
package com.sylador.pitest.bitbucket.api.json.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Extra properties in incoming JSON are skipped rather than making deserialisation fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Inline {

    private String path;

    private int from;

    public Inline() {
        //Jackson deserialisation ctor
    }

    public Inline(String path, int from) {
        this.path = path;
        this.from = from;
    }

    public String getPath() {
        return path;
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
