/*
 * Combines per-project simplified result JSON files, either into one merged JSON file or into a
 * summary written to a Writer. allResults reads every existing file into a flat list of
 * SimplifiedClassResult. createSummaryFromResults converts each one back into a mutation result
 * and replays it through a MutantSummaryListener, so the summary comes from the same listener used
 * during a live run.
 */
package com.sylador.pitest.aggregate;

import com.sylador.pitest.summary.MutantSummaryListener;
import com.sylador.pitest.summary.SummaryConfig;
import com.sylador.pitest.summary.json.Serializer;
import com.sylador.pitest.summary.json.SimplifiedClassResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SummaryAggregator {

    private final Serializer serializer = new Serializer();

    public void createSummary(Collection<Path> jsonFiles, SummaryConfig config, Writer out) {
        createSummaryFromResults(allResults(jsonFiles), config, out);
    }

    /**
     * The order runStart, then every result, then runEnd mirrors a live run; the listener must see
     * runStart before any result.
     */
    public void createSummaryFromResults(List<SimplifiedClassResult> results, SummaryConfig config, Writer out) {
        MutantSummaryListener summary = new MutantSummaryListener(config, out);
        summary.runStart();
        replayListenersOnAllProjects(results, summary);
        summary.runEnd();
    }

    /**
     * Writes the raw combined list without building a summary, so several merged files can be
     * merged again later.
     */
    public void aggregateJson(Collection<Path> jsonFiles, Path outFile) throws IOException {
        try (Writer out = Files.newBufferedWriter(outFile)) {
            out.write(serializer.mapper().writeValueAsString(allResults(jsonFiles)));
        }
    }

    /**
     * Paths that do not exist are skipped silently, but a file that exists and cannot be read
     * aborts the whole call, with the path in the exception message.
     */
    private List<SimplifiedClassResult> allResults(Collection<Path> jsonFiles) {
        return jsonFiles
                .stream()
                .filter(Files::exists)
                .flatMap(p -> toResults(p).stream()).collect(Collectors.toList());
    }

    private List<SimplifiedClassResult> toResults(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            return this.serializer.deserializeList(is);
        } catch (IOException e) {
            throw new RuntimeException("Error processing " + path, e);
        }
    }

    /**
     * Each simplified result is replayed as its own handleMutationResult call, in the order the
     * files and their lists were read.
     */
    private void replayListenersOnAllProjects(List<SimplifiedClassResult> results, MutantSummaryListener summary) {
        results.stream()
                .map(serializer::simpleResultToResult)
                .forEach(summary::handleMutationResult);
    }
}
