/*
 * Merges several annotation JSON files into a single JSON array file. aggregateJson skips paths
 * that do not exist or are zero bytes long, reads each remaining file as a list of
 * SourceAnnotation, and drops repeats using whatever equality SourceAnnotation defines. The same
 * ObjectMapper both parses the inputs and writes the merged list.
 */
package com.sylador.pitest.aggregate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylador.pitest.annotation.SourceAnnotation;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AnnotationAggregator {

    private final ObjectMapper mapper;

    public AnnotationAggregator() {
        this.mapper = new ObjectMapper();
    }

    public void aggregateJson(Collection<Path> annotationFiles, Path outFile) throws IOException {
        List<SourceAnnotation> annotations = annotationFiles.stream()
                .filter(Files::exists)
                .filter(this::isNotEmpty)
                .flatMap(this::toAnnotations)
                .distinct()
                .collect(Collectors.toList());

        try (Writer out = Files.newBufferedWriter(outFile)) {
            out.write(mapper.writeValueAsString(annotations));
        }
    }

    /**
     * Rethrown unchecked because it runs inside a stream filter, which cannot throw IOException.
     */
    private boolean isNotEmpty(Path path) {
        try {
            return Files.size(path) != 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The reader is closed before the returned stream is consumed, which works because the list is
     * fully parsed first.
     */
    private Stream<SourceAnnotation> toAnnotations(Path p) {
        try (Reader r = Files.newBufferedReader(p)) {
            return mapper.readValue(r, new TypeReference<List<SourceAnnotation>>() {
            }).stream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
