/*
 * Checks SourceAnnotation in two ways: that its equals and hashCode keep their contract, and that
 * a sample survives a Jackson write-then-read round trip unchanged. The JSON check also pins the
 * snake_case key annotation_level.
 */
package com.sylador.pitest.annotation;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import nl.jqno.equalsverifier.EqualsVerifier;
import nl.jqno.equalsverifier.Warning;

import org.junit.jupiter.api.Test;

class SourceAnnotationTest {

    @Test
    void obeysHashcodeEqualsContract() {
        // Non-final fields are tolerated because SourceAnnotation is populated through setters.
        EqualsVerifier.forClass(SourceAnnotation.class)
            .suppress(Warning.NONFINAL_FIELDS)
            .verify();
    }

    @Test
    void readsBackWhatItWrites() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();

        String json = mapper.writeValueAsString(annotation);

        assertThat(json).contains("\"annotation_level\":\"notice\"", "\"line\":42");
        // This equality relies on the equals contract verified in the other test.
        assertThat(mapper.readValue(json, SourceAnnotation.class)).isEqualTo(annotation);
    }

}
