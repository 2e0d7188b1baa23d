package com.sylador.pitest.bitbucket;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.SourceAnnotationMother;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

class AnnotationEncoderTest {

    AnnotationEncoder underTest = new AnnotationEncoder();

    @Test
    void decodesWhatItEncodes() throws IOException {
        SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();
        String s = underTest.encode(annotation);
        // Decoding an encoded annotation must give back an equal annotation.
        assertThat(underTest.decode(s)).contains(annotation);
    }

    @Test
    void decodesWhenThereIsOtherContent() throws IOException {
        SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();
        String s = underTest.encode(annotation);
        // The encoded block must still be found when it sits among other text, as in a comment
        // body.
        assertThat(underTest.decode("some stuff" + s + "more stuff")).contains(annotation);
    }

    @Test
    void doesNotDecodeWhenNoCommentPresent() throws IOException {
        assertThat(underTest.decode("not relevant")).isEmpty();
    }

    @Test
    void doesNotDecodeWhenCommentNotClosed() throws IOException {
        // An opening marker without its closing bracket counts as absent, not as an error.
        assertThat(underTest.decode("[pitest]: # (stuff")).isEmpty();
    }

    @Test
    void errorsWhenContentMalformed() {
        // A complete marker with undecodable content throws instead of returning empty.
        assertThatCode(() -> underTest.decode("[pitest]: # (cantdecodeme --)")).hasMessageContaining("Invalid");
    }

}
