/*
 * Checks SummaryAggregator's two outputs. createSummary renders Markdown into a Writer from
 * serialized class-result files, and aggregateJson merges simplified result arrays into one file.
 * Inputs are written to an in-memory Jimfs filesystem, and the Markdown lands in the bos buffer
 * through writer(). Input files come either from Serializer output wrapped in brackets or from
 * SimplifiedClassResult lists written through the serializer's mapper. Assertions look for phrases
 * such as survivor and killed counts in the Markdown, or for JSON paths in the merged file.
 */
package com.sylador.pitest.aggregate;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;
import com.sylador.pitest.summary.SummaryConfig;
import com.sylador.pitest.summary.json.Serializer;
import com.sylador.pitest.summary.json.SimplifiedClassResult;
import com.sylador.pitest.summary.json.SimplifiedResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.ClassMutationResults;
import org.pitest.mutationtest.DetectionStatus;
import org.pitest.mutationtest.MutationResult;
import org.pitest.mutationtest.MutationStatusTestPair;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationDetailsMother;

import static com.jayway.jsonpath.matchers.JsonPathMatchers.hasJsonPath;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.pitest.mutationtest.DetectionStatus.KILLED;
import static org.pitest.mutationtest.DetectionStatus.SURVIVED;

class SummaryAggregatorTest {

    Serializer serializer = new Serializer();
    FileSystem fs = Jimfs.newFileSystem(Configuration.unix());
    Path outFile = fs.getPath("out.json");
    /**
     * Collects everything written through writer(); markdownOutput decodes it as UTF-8.
     */
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    SummaryAggregator underTest = new SummaryAggregator();
    /**
     * Summary settings from githubEmojis(), shared by every createSummary call in the class.
     */
    SummaryConfig config = SummaryConfig.githubEmojis();

    @Test
    void createsStandardSummaryWhenNoFilesToProcess() {
        underTest.createSummary(Collections.emptyList(), config, writer());
        // Even with no input files, a summary is written that contains the Looks good text.
        assertThat(markdownOutput()).contains("Looks good");
    }

    @Test
    void producesEmptyJsonArrayWhenNoFilesSupplied() throws Exception {
        underTest.aggregateJson(Collections.emptyList(), outFile);
        assertThat(output(), equalTo("[]"));
    }

    @Test
    void producesEmptyJsonArrayWhenGivenEmptyFiles() throws Exception {
        Path aFile = writeFile("summary.json", "[]");
        underTest.aggregateJson(Arrays.asList(aFile, aFile), outFile);
        // Two empty arrays merge into one empty array.
        assertThat(output(), equalTo("[]"));
    }

    @Test
    void aggregatesJsonInFiles() throws Exception {
        Path file1 = writeFile("simplified1.json", classResultsForFile("Foo.java"));
        Path file2 = writeFile("simplified2.json", classResultsForFile("Bar.java"));
        underTest.aggregateJson(Arrays.asList(file1, file2), outFile);

        assertThat(output(), hasJsonPath("[*]", hasSize(equalTo(2))));
        assertThat(output(), hasJsonPath("[0].results[0].filename", equalTo("Foo.java")));
        // Array order follows the input file order, with one element per input file.
        assertThat(output(), hasJsonPath("[1].results[0].filename", equalTo("Bar.java")));
    }

    private String classResultsForFile(String fileName) throws IOException {
        SimplifiedClassResult cr = aClassResult(fileName);
        // A local buffer, separate from the bos field, so the Markdown buffer stays untouched.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Writes a one-element list, so the file holds a JSON array of one SimplifiedClassResult.
        serializer.mapper().writeValue(bos, Collections.singletonList(cr));
        // Decoded with the platform default charset.
        return bos.toString();
    }

    @Test
    void doesNotErrorWhenSuppliedFileDoesNotExist() {
        Path nonExistent = fs.getPath("doesNotExist");

        // Here the missing input goes through createSummary, not aggregateJson.
        assertThatCode(() -> underTest.createSummary(Arrays.asList(nonExistent), config, writer()))
                .doesNotThrowAnyException();
    }

    @Test
    void createsStandardSummaryWhenSingleFiles() throws IOException {
        ClassMutationResults someResults = aClassResult(SURVIVED);
        // The serialized text of one class result is wrapped into a one-element JSON array file.
        Path aFile = writeArray("json.json", serializer.serialize(someResults));

        underTest.createSummary(Arrays.asList(aFile), config, writer());
        assertThat(markdownOutput()).contains("Surviving mutants in this change: 1");

    }

    @Test
    void createsStandardSummaryWhenMultipleFiles() throws IOException {
        Path survivors = writeArray("survivors.json", serializer.serialize(aClassResult(SURVIVED)));
        Path allKilled = writeArray("allKilled.json", serializer.serialize(aClassResult(KILLED)));

        underTest.createSummary(Arrays.asList(survivors, allKilled), config, writer());
        // Counts add up across files: one survivor from the first file and one killed mutant from
        // the second.
        assertThat(markdownOutput()).contains("Surviving mutants in this change: 1");
        assertThat(markdownOutput()).contains("Killed mutants in this change: 1");

    }


    private Path writeArray(String name, String contents) throws IOException {
        Path path = fs.getPath(name);
        // Wraps the contents in [ and ] so that the file holds a JSON array.
        Files.write(path, ("[" + contents + "]").getBytes(StandardCharsets.UTF_8));
        return path;
    }

    private String markdownOutput() {
        // Only bytes already flushed from the writer reach bos, because OutputStreamWriter buffers
        // what it is given.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Gives one result with a default detail and zero tests run. It overloads the private
     * aClassResult(String), which builds simplified results instead.
     */
    public static ClassMutationResults aClassResult(DetectionStatus statusToReturn) {
        MutationStatusTestPair status = new MutationStatusTestPair(0, statusToReturn, "killingtest");

        // The default mutation detail from pitest's test builder.
        MutationDetails detail = MutationDetailsMother.aMutationDetail().build();
        MutationResult mr = new MutationResult(detail, status);

        return new ClassMutationResults(Arrays.asList(mr));
    }

    private Writer writer() {
        // A new wrapper per call, using the platform default charset, with every wrapper writing
        // into the same bos buffer.
        return new OutputStreamWriter(bos);
    }

    private Path writeFile(String name, String contents) throws IOException {
        Path path = fs.getPath(name);
        Files.write(path, contents.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    private String output() throws IOException {
        // Joins lines with \n and drops the final line break, so a lone [] compares equal.
        return Files.readAllLines(outFile).stream().collect(Collectors.joining("\n"));
    }

    private SimplifiedClassResult aClassResult(String fileName) {

        // Only the filename is set, the field that aggregatesJsonInFiles reads back at
        // results[0].filename.
        SimplifiedResult sr = new SimplifiedResult();
        sr.setFilename(fileName);
        return new SimplifiedClassResult(Arrays.asList(sr));
    }
}
