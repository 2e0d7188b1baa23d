package com.sylador.pitest.bitbucket.api.json;

/**
 * Lacks ignoreUnknown, so unrecognised fields follow the mapper's own settings.
 */
public class JsonComment {


    private Content content;

    private Inline inline;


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
