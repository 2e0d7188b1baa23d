package com.sylador.pitest.bitbucket.api.json.cloud;

/**
 * Comment text; only the raw markdown is read and written.
 */
public class Content {

    private String raw;

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
