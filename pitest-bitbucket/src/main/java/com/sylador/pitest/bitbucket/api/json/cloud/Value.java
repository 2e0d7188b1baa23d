/*
 * Mutable bean for one entry's content, inline placement and id, which Jackson creates empty and
 * then fills through the setters.
 */
package com.sylador.pitest.bitbucket.api.json.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Fields in the JSON with no matching property are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Value {

    private Content content;

    private Inline inline;

    /**
     * Boxed so that an entry without an id stays null rather than zero.
     */
    private Long id;

    public Value() {
        //Mandatory constructor for jackson
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Inline getInline() {
        return inline;
    }

    public void setInline(Inline inline) {
        this.inline = inline;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
