package com.sylador.pitest.gitlab;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.SourceAnnotationMother;

import java.io.IOException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import org.junit.jupiter.api.Test;

class AnnotationEncoderTest {

  AnnotationEncoder underTest = new AnnotationEncoder();

  @Test
  void decodesWhatItEncodes() throws IOException {
    SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();

    String encoded = underTest.encode(annotation);
    assertThat(underTest.decode(encoded)).contains(annotation);
  }

  @Test
  void decodesWhenThereIsOtherContent() throws IOException {
    SourceAnnotation annotation = SourceAnnotationMother.anAnnotation();

    String encoded = underTest.encode(annotation);
    // Real notes carry prose around the encoded marker, so decoding must find it anywhere in the
    // body.
    assertThat(underTest.decode("some stuff" + encoded + "more stuff")).contains(annotation);
  }

  @Test
  void doesNotDecodeWhenNoCommentPresent() throws IOException {
    assertThat(underTest.decode("not relevant")).isEmpty();
  }

  /**
   * An opening marker with no closing "-->" yields empty rather than an error.
   */
  @Test
  void doesNotDecodeWhenCommentNotClosed() throws IOException {
    assertThat(underTest.decode("<!-- pitest some stuff")).isEmpty();
  }

  @Test
  void errorsWhenContentMalformed() {
    // Unlike a missing or unclosed marker, a closed marker whose payload cannot be decoded throws,
    // with a message containing "Invalid".
    assertThatCode(() -> underTest.decode("<!-- pitest cantdecodeme -->"))
        .hasMessageContaining("Invalid");
  }
}
