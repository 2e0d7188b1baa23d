package com.sylador.pitest.annotation;

/**
 * How links are written into annotations: not at all, or as plain markdown links.
 */
public final class UrlFlavour {

    private static final UrlFlavour NO_LINKS = new UrlFlavour();
    private static final UrlFlavour PLAIN_MARKDOWN = new UrlFlavour();

    private UrlFlavour() {
    }

    public static UrlFlavour noLinks() {
        return NO_LINKS;
    }

    public static UrlFlavour plainMarkdown() {
        return PLAIN_MARKDOWN;
    }
}
