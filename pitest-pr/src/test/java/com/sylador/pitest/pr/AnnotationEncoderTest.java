/*
 * Checks that AnnotationEncoder turns a SourceAnnotation into text and back in both link and XML
 * styles. It also checks that decode finds an encoding buried in other text, and that it returns
 * an empty result when no closed marker is present. A closed marker whose content cannot be
 * decoded must raise an error whose message contains "Invalid". The static hasEncodedContent check
 * is tried on the "[pitest]: # (" marker and on the "<!-- pitest" form.
 */
package com.sylador.pitest.pr;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.SourceAnnotationMother;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

class AnnotationEncoderTest {

    /**
     * Link style is the default here; tests that need XML either reassign this field or shadow it
     * with a local encoder, and JUnit Jupiter's per-method instances keep a reassignment from
     * leaking into other tests.
     */
    AnnotationEncoder underTest = new AnnotationEncoder(EncodeStyle.LINK);

    @Test
    void decodesWhatItEncodesWithLinkStyle() throws IOException {
        SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();
        String encoding = underTest.encode(annotation);
        assertThat(underTest.decode(encoding))
                .contains(annotation);
    }

    @Test
    void decodesWhatItEncodesWithXmlStyle() throws IOException {
        underTest = new AnnotationEncoder(EncodeStyle.XML);
        SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();
        String encoding = underTest.encode(annotation);

        assertThat(underTest.decode(encoding))
                .contains(annotation);
    }

    @Test
    void decodesWhenThereIsOtherContent() throws IOException {
        SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();
        String encoding = underTest.encode(annotation);

        // Text is added before and after the encoding, so this shows decode searches for the
        // marker rather than needing the whole input to be an encoding.
        assertThat(underTest.decode("some stuff" + encoding + "more stuff"))
                .contains(annotation);
    }

    @Test
    void doesNotDecodeWhenNoCommentPresent() throws IOException {
        assertThat(underTest.decode("not relevant"))
                .isEmpty();
    }

    @Test
    void doesNotDecodeWhenCommentNotClosed() throws IOException {
        // The marker is opened but the closing parenthesis is missing, so the result is empty
        // rather than an error, unlike the closed but undecodable marker in the next test.
        assertThat(underTest.decode("[pitest]: # (stuff"))
                .isEmpty();
    }
    @Test
    void errorsWhenContentMalformed()  {
        assertThatCode(() -> underTest.decode("[pitest]: # (cantdecodeme --)"))
            .hasMessageContaining("Invalid");

    }

    @Test
    void recognisesPitestComments() {
        assertThat(AnnotationEncoder.hasEncodedContent("[pitest]: # (stuff)"))
                .isTrue();
        // Only the marker counts; the bare word pitest is not enough.
        assertThat(AnnotationEncoder.hasEncodedContent("just mentions pitest"))
                .isFalse();
    }


    @Test
    void recognisesLegacyEncodedComments() {
        assertThat(AnnotationEncoder.hasEncodedContent("<!-- pitest stuff -->"))
                .isTrue();
        // An HTML comment is recognised only when it starts with the pitest prefix.
        assertThat(AnnotationEncoder.hasEncodedContent("<!-- not pitest -->"))
                .isFalse();
    }

    @Test
    void decodesXmlStyleGitlabComments() throws IOException {
        AnnotationEncoder underTest = new AnnotationEncoder(EncodeStyle.XML);
        // A fixed literal, not output of encode, so this pins decoding of XML-style text that was
        // produced elsewhere.
        String str = "<!-- pitest eyJmaWxlIjoiQUZpbGUuamF2YSIsInRpdGxlIjoiQSB0aXRsZSIsImxpbmUiOjQyLCJtZXNzYWdlIjoiQSBtZXNzYWdlIiwiYW5ub3RhdGlvbl9sZXZlbCI6Im5vdGljZSJ9 -->";
        assertThat(underTest.decode(str))
                .isNotEmpty();

    }
    @Test
    void doesNotDecodeLegacyGitlabWhenCommentNotClosed() throws IOException {
        // The link-style field is used here, and an unclosed "<!-- pitest" comment still gives an
        // empty result rather than an error.
        assertThat(underTest.decode("<!-- pitest some stuff"))
                .isEmpty();
    }

    @Test
    void errorsWhenXmlStyleGitlabContentMalformed()  {
        AnnotationEncoder underTest = new AnnotationEncoder(EncodeStyle.XML);
        assertThatCode(() -> underTest.decode("<!-- pitest cantdecodeme -->"))
                .hasMessageContaining("Invalid");

    }
}
