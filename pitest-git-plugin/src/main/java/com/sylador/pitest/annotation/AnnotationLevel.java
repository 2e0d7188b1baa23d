/*
 * Annotation severity, with each constant paired with the string written for it in JSON.
 * fromString parses by constant name, and fromJsonString parses by the paired string.
 */
package com.sylador.pitest.annotation;

import java.util.Arrays;

public enum AnnotationLevel {
    ERROR("failure"),
    WARNING("warning"),
    INFO("notice");

    final String githubString;

    AnnotationLevel(String githubString) {
        this.githubString = githubString;
    }

    /**
     * Upper-cases the input, so "warning" gives WARNING; a name matching no constant makes valueOf
     * throw IllegalArgumentException.
     */
    public static AnnotationLevel fromString(String s) {
        return AnnotationLevel.valueOf(s.toUpperCase());
    }

    /**
     * Matches ignoring case, so "Failure" gives ERROR; an unknown string throws
     * IllegalStateException.
     */
    public static AnnotationLevel fromJsonString(String s) {
        return Arrays.stream(AnnotationLevel.values())
                .filter(l -> l.githubString().equalsIgnoreCase(s))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("Unknown level " + s));
    }

    public String githubString() {
        return githubString;
    }
}
