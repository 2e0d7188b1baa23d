package com.sylador.pitest.annotation;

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

}
