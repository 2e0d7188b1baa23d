package com.sylador.pitest.gitlab;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylador.pitest.annotation.SourceAnnotation;

import java.io.IOException;
import java.util.Base64;
import java.util.stream.Stream;

class AnnotationEncoder {
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Base64 keeps the JSON free of "-->", so the HTML comment ends where decode expects.
     */
    String encode(SourceAnnotation each) {
        try {
            return "\n <!-- pitest " +
                    Base64.getEncoder()
                            .encodeToString(
                                    mapper.writeValueAsBytes(each)
                            ) + " -->";
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    Stream<SourceAnnotation> decode(String text) throws IOException {
        int commentStart = text.indexOf("<!-- pitest");
        // A negative start is searched from 0, so both indices are checked below.
        int commentEnd = text.indexOf("-->", commentStart);
        if (commentStart >= 0 && commentEnd >= 0) {
            // skip the single spaces written around the payload by encode
            String encoded = text.substring(commentStart + "<!-- pitest".length() + 1, commentEnd - 1);
            byte[] serialized = Base64.getDecoder().decode(encoded);
            // Only the first pitest comment in the text is read; later ones are ignored.
            return Stream.of(mapper.readValue(serialized, SourceAnnotation.class));
        }

        return Stream.empty();
    }
}
