/*
 * Turns off PIT's failure when no mutations are found, under an internal feature named GIT that is
 * off by default, so a git-limited run that filters out every mutant need not fail.
 */
package com.sylador.pitest.codechange;

import org.pitest.mutationtest.config.ConfigurationUpdater;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.plugin.Feature;
import org.pitest.plugin.FeatureSetting;

public class DisableFailWhenNoMutations implements ConfigurationUpdater {

    @Override
    public void updateConfig(FeatureSetting unused, ReportOptions toModify) {
        // The feature setting is not read; this one option is the only change made.
        toModify.setFailWhenNoMutations(false);
    }

    @Override
    public Feature provides() {
        return Feature.named("GIT").withOnByDefault(false).asInternalFeature().withDescription(description());
    }

    public String description() {
        return "Set fail when no mutations for git mode";
    }
}
