/*
 * Registers the internal GIT_MIXED pre-filter, supplying only its feature descriptor to
 * GitPrefilterFactory, which does the work.
 */
package com.sylador.pitest.codechange;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;

import org.pitest.plugin.Feature;

public class GitMixedPreFilterFactory extends GitPrefilterFactory {
    /**
     * Built once and shared; the name matches the other GIT_MIXED components, and it is off by
     * default.
     */
    private static final Feature PROVIDES = Feature.named("GIT_MIXED")
            .withOnByDefault(false)
            .asInternalFeature()
            .withDescription("Limit mutation by git commit for tests and code");

    public GitMixedPreFilterFactory() {
        this(Paths.get("").toAbsolutePath(), Clock.systemUTC());
    }

    public GitMixedPreFilterFactory(Path baseDir, Clock clock) {
        super(baseDir, clock, PROVIDES);
    }



}
