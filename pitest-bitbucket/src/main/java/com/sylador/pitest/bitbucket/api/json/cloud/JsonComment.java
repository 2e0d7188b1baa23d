/*
 * Mutable bean holding a comment's content and inline placement; Jackson builds it with the empty
 * constructor, then fills each field through its setter, leaving absent ones null.
 */
package com.sylador.pitest.bitbucket.api.json.cloud;

public class JsonComment {

    private Content content;

    private Inline inline;

    public JsonComment() {
        //Jackson ctor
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
}
