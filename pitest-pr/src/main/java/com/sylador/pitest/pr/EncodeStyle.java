package com.sylador.pitest.pr;

/**
 * How encoded annotations are hidden in comment markdown. The tags include the spaces around the
 * Base64 payload.
 */
public enum EncodeStyle {
    LINK("[pitest]: # (", " --)"),
    XML("<!-- pitest ", " -->");

    private final String startTag;
    private final String endTag;

    EncodeStyle(String startTag, String endTag) {
        this.startTag = startTag;
        this.endTag = endTag;
    }

    public String startTag() {
        return startTag;
    }

    public String endTag() {
        return endTag;
    }
}
