package com.sylador.pitest.bitbucket.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Value {

    private Content content;

    private Inline inline;

    /**
     * A boxed Long, so a response without an id leaves it null rather than zero.
     */
    private Long id;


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
