/*
 * Checks AnnotationAggregator.aggregateJson, which the tests expect to merge JSON array files into
 * one array at an output path. Files live in an in-memory Unix-style Jimfs filesystem. JUnit makes
 * a fresh instance per test, so the filesystem, output path and aggregator start clean each time.
 * Cases cover no inputs, empty arrays, merge order, a missing file, an empty file and one file
 * given repeatedly.
 */
package com.sylador.pitest.aggregate;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.jayway.jsonpath.matchers.JsonPathMatchers.hasJsonPath;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;

class AnnotationAggregatorTest {
    /**
     * An in-memory filesystem, so no test touches the real disk.
     */
    FileSystem fs = Jimfs.newFileSystem(Configuration.unix());
    Path outFile = fs.getPath("out.json");

    AnnotationAggregator underTest = new AnnotationAggregator();

    @Test
    void producesEmptyJsonArrayWhenNoFilesSupplied() throws Exception {
        underTest.aggregateJson(Collections.emptyList(), outFile);
        assertThat(output(), equalTo("[]"));
    }

    @Test
    void producesEmptyJsonArrayWhenGivenEmptyFiles() throws Exception {
        Path aFile = writeFile("annotations.json", "[]");
        // The same empty-array file given twice still yields [], so empty inputs add nothing.
        underTest.aggregateJson(Arrays.asList(aFile, aFile), outFile);
        assertThat(output(), equalTo("[]"));
    }

    @Test
    void aggregatesJsonInFiles() throws Exception {
        Path file1 = writeFile("annotations1.json", "[{\"file\" : \"Foo.java\"}]");
        Path file2 = writeFile("annotations2.json", "[{\"file\" : \"Bar.java\"}]");
        underTest.aggregateJson(Arrays.asList(file1, file2), outFile);

        // Entries keep the input order: Foo.java from the first file, then Bar.java from the
        // second.
        assertThat(output(), hasJsonPath("[*]", hasSize(equalTo(2))));
        assertThat(output(), hasJsonPath("[0].file", equalTo("Foo.java")));
        assertThat(output(), hasJsonPath("[1].file", equalTo("Bar.java")));
    }

    @Test
    void doesNotErrorWhenSuppliedFileDoesNotExist() {
        Path nonExistent = fs.getPath("doesNotExist");

        // Only the absence of an exception is checked; the output file is not read.
        assertThatCode(() -> underTest.aggregateJson(Arrays.asList(nonExistent), outFile))
                .doesNotThrowAnyException();
    }

    @Test
    void doesNotErrorWhenSuppliedFileIsEmpty() throws Exception {
        AnnotationAggregator underTest = new AnnotationAggregator();
        Path empty = writeFile("annotations2.json", "");
        assertThatCode(() -> underTest.aggregateJson(Arrays.asList(empty), outFile))
                .doesNotThrowAnyException();
    }

    @Test
    void doesNotProduceDuplicateAnnotations() throws Exception {
        Path file1 = writeFile("annotations1.json", "[{\"file\" : \"Foo.java\"}]");
        // Three copies of one entry produce a single entry, so identical annotations are
        // deduplicated.
        underTest.aggregateJson(Arrays.asList(file1, file1, file1), outFile);

        assertThat(output(), hasJsonPath("[*]", hasSize(equalTo(1))));
    }


    private Path writeFile(String name, String contents) throws IOException {
        Path path = fs.getPath(name);
        Files.write(path, contents.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    private String output() throws IOException {
        // Joins lines with \n and drops any final line break, so a lone [] matches whether or not
        // the aggregator writes a trailing newline.
        return Files.readAllLines(outFile).stream().collect(Collectors.joining("\n"));
    }


}
