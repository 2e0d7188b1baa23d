/*
 * Checks the two parsers of AnnotationLevel: fromString reads level names ignoring case,
 * fromJsonString reads GitHub annotation words ignoring case, and an unknown word raises an error
 * whose message repeats the input.
 */
package com.sylador.pitest.annotation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import org.junit.jupiter.api.Test;

class AnnotationLevelTest {

    @Test
    void fromStringIsCaseInsensitive() {
        assertThat(AnnotationLevel.fromString("warning")).isEqualTo(AnnotationLevel.WARNING);
        assertThat(AnnotationLevel.fromString("waRNing")).isEqualTo(AnnotationLevel.WARNING);
    }

    @Test
    void fromGithubStringIsCaseInsensitive() {
        // The JSON vocabulary differs from the enum names, so "notice" maps to INFO rather than to
        // a constant of that name.
        assertThat(AnnotationLevel.fromJsonString("notice")).isEqualTo(AnnotationLevel.INFO);
        assertThat(AnnotationLevel.fromJsonString("NoTiCE")).isEqualTo(AnnotationLevel.INFO);
    }

    @Test
    void fromGithubStringFailsCleanlyWhenStringUnknown() {
        // hasMessageContaining fails if nothing is thrown, so this also proves the call throws.
        assertThatCode(() -> AnnotationLevel.fromJsonString("garbage"))
                .hasMessageContaining("garbage");
    }

    /*
    Rest of the behaviour tested via SourceAnnotationListener
     */

}
