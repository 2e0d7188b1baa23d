/*
 * Streams the given paths and drops any not on disk. Each remaining file is deserialized to a list
 * of class results, and the lists are flattened into a new document. Only the class results are
 * set on that document.
 */
package com.sylador.pitest.aggregate;

import com.sylador.pitest.summary.json.MutationsDocument;
import com.sylador.pitest.summary.json.Serializer;
import com.sylador.pitest.summary.json.SimplifiedClassResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Combines simplified.json files into one document. Missing files are skipped and the class
 * results are concatenated in collection order.
 */
public class JsonAggregator {

    private final Serializer serializer = new Serializer();

    public MutationsDocument findAndCombineMutationDocuments(Collection<Path> jsonFiles) {
        MutationsDocument doc = new MutationsDocument();
        // An empty collection, or one in which no file exists, gives a document with an empty
        // class list.
        doc.setClassResults(jsonFiles.stream()
                .filter(Files::exists)
                .flatMap(p -> toResults(p).stream())
                .collect(Collectors.toList()));
        return doc;
    }

    private List<SimplifiedClassResult> toResults(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            return serializer.deserializeList(is);
        } catch (IOException e) {
            // Wraps the IOException unchecked, with the path, because it cannot be thrown from the
            // stream lambda; one unreadable file stops the whole combine.
            throw new RuntimeException("Error processing " + path, e);
        }
    }
}
