/*
 * Registers the pitest feature "simpleJson", on by default. Its listener writes each class's
 * results to simplified.json through the output strategy, and adds source paths found by a locator
 * built from the listener arguments and RepoRootFinder.DEFAULT_BACK_STEPS.
 */
package com.sylador.pitest.summary.json;

import com.sylador.pitest.annotation.SourceAnnotationFactory;
import com.sylador.pitest.git.RepoRootFinder;

import java.util.Properties;

import org.pitest.mutationtest.ListenerArguments;
import org.pitest.mutationtest.MutationResultListener;
import org.pitest.mutationtest.MutationResultListenerFactory;
import org.pitest.plugin.Feature;

public class JsonFactory implements MutationResultListenerFactory {

    public static final String FILE_NAME = "simplified.json";

    @Override
    public Feature provides() {
        return Feature.named("simpleJson")
                .withDescription("simplified json output")
                .withOnByDefault(true);
    }

    @Override
    public MutationResultListener getListener(Properties properties, ListenerArguments listenerArguments) {
        // The properties are not read. Each call builds a new writer and a new locator for the
        // listener.
        return new JsonListener(listenerArguments.getOutputStrategy().createWriterForFile(FILE_NAME),
                new SourceAnnotationFactory().sourceFileLocator(listenerArguments, RepoRootFinder.DEFAULT_BACK_STEPS));
    }

    @Override
    public String name() {
        return "simpleJson";
    }

    @Override
    public String description() {
        return "simplified json output plugin";
    }

}
