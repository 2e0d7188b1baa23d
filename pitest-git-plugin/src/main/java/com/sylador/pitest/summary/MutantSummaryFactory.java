/*
 * Registers the pitest feature "mutantSummary", on by default. Its listener writes a markdown
 * summary of surviving and killed mutants to summary.md, through pitest's output strategy.
 */
package com.sylador.pitest.summary;

import java.util.Properties;

import org.pitest.mutationtest.ListenerArguments;
import org.pitest.mutationtest.MutationResultListener;
import org.pitest.mutationtest.MutationResultListenerFactory;
import org.pitest.plugin.Feature;

public class MutantSummaryFactory implements MutationResultListenerFactory {

    public static final String OUTPUT_FILE_NAME = "summary.md";

    @Override
    public Feature provides() {
        return Feature.named("mutantSummary")
                .withDescription("Summary of results in markdown format")
                .withOnByDefault(true);
    }

    @Override
    public MutationResultListener getListener(Properties props, ListenerArguments args) {
        // The properties are ignored, so the emoji-free config is always used. The writer created
        // here is closed by the listener when the run ends.
        return new MutantSummaryListener(SummaryConfig.noEmojis(), args.getOutputStrategy().createWriterForFile(OUTPUT_FILE_NAME));
    }

    @Override
    public String name() {
        return "mutantSummary";
    }

    @Override
    public String description() {
        return "Mutant summary plugin";
    }
}
