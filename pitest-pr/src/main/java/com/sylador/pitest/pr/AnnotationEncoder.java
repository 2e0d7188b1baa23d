/*
 * Wraps a SourceAnnotation as Base64-encoded JSON between the start and end tags of one
 * EncodeStyle, so it can travel inside comment markdown, and reads such a block back. encode and
 * decode use only the style given to the constructor. hasEncodedContent checks the start tag of
 * every style, so it also spots blocks written in another style.
 */
package com.sylador.pitest.pr;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

public class AnnotationEncoder {

    private final EncodeStyle style;

    public AnnotationEncoder(EncodeStyle style) {
        this.style = style;
    }

    public static boolean hasEncodedContent(String markdown) {
        return Arrays.stream(EncodeStyle.values())
                .anyMatch(s -> markdown.contains(s.startTag()));
    }

    public String encode(SourceAnnotation annotation) {
        try {
            // The leading newline and space keep the tagged block apart from the text before it. A
            // JSON failure is rethrown unchecked, so callers see no checked exception.
            return "\n " +
                    style.startTag() +
                    Base64.getEncoder().encodeToString(ConfiguredMapper.mapper().writeValueAsBytes(annotation)) +
                    style.endTag();
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Stream<SourceAnnotation> decode(String text) throws IOException {
        int commentStart = text.indexOf(style.startTag());
        // Searching from commentStart finds the first end tag after the start tag; when the start
        // tag is missing, the condition below fails whatever the end search returns.
        int commentEnd = text.indexOf(style.endTag(), commentStart);
        if (commentStart >= 0 && commentEnd >= 0) {
            // Only the first tagged block in the text is decoded, so the stream holds at most one
            // annotation.
            String encoded = text.substring(commentStart + style.startTag().length(), commentEnd);

            // Malformed Base64 throws IllegalArgumentException; UploaderWorker catches it and
            // treats the comment as having no annotation.
            byte[] serialized = Base64.getDecoder().decode(encoded);
            return Stream.of(ConfiguredMapper.mapper().readValue(serialized, SourceAnnotation.class));

        }
        return Stream.empty();
    }
}
