/*
 * Streams results as a JSON array, one object per class. runStart writes the opening bracket, each
 * result after the first is preceded by a comma and newline, and runEnd writes the closing bracket
 * and closes the writer. runStart must come first because it is what sets firstResult to true.
 */
package com.sylador.pitest.summary.json;

import com.sylador.pitest.annotation.SourceFileLocator;

import java.io.IOException;
import java.io.Writer;

import org.pitest.mutationtest.ClassMutationResults;
import org.pitest.mutationtest.MutationResultListener;
import org.pitest.util.Unchecked;

public class JsonListener implements MutationResultListener {

    private final Serializer serializer;
    private final Writer out;
    /**
     * Stays true until the first object is written, so commas go only between objects: three
     * results give [a,\nb,\nc].
     */
    private boolean firstResult;

    public JsonListener(Writer out, SourceFileLocator locator) {
        this.out = out;
        this.serializer = new Serializer(locator);
    }

    @Override
    public void runStart() {
        firstResult = true;
        try {
            out.write("[");
        } catch (IOException e) {
            throw Unchecked.translateCheckedException(e);
        }
    }

    @Override
    public void handleMutationResult(ClassMutationResults results) {
        try {
            if (!firstResult) {
                out.write(",\n");
            }
            String json = serializer.serialize(results);
            out.write(json);
        } catch (IOException ex) {
            throw Unchecked.translateCheckedException(ex);
        }
        firstResult = false;
    }

    @Override
    public void runEnd() {
        try {
            // With no results the file holds [].
            out.write("]");
            out.close();
        } catch (IOException e) {
            throw Unchecked.translateCheckedException(e);
        }
    }

}
