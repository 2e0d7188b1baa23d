/*
 * Adjusts the run configuration for GIT_MIXED mode: ConfigUpdate adds test source directories to
 * the options, and failure on zero mutations is turned off, since filtering may leave none.
 */
package com.sylador.pitest.codechange;

import com.sylador.pitest.util.ConfigUpdate;

import org.pitest.mutationtest.config.ConfigurationUpdater;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.plugin.Feature;
import org.pitest.plugin.FeatureSetting;

public class MixedConfigUpdate implements ConfigurationUpdater {

    @Override
    public void updateConfig(FeatureSetting params, ReportOptions toModify) {
        // The params setting is not read.
        ConfigUpdate.addTestSourceDirs(toModify);
        toModify.setFailWhenNoMutations(false);
    }

    @Override
    public Feature provides() {
        return Feature.named("GIT_MIXED")
                .withOnByDefault(false)
                .withDescription(description());

    }

    public String description() {
        return "Limit mutation by git commit for tests and code";
    }
}
