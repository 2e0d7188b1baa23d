/*
 * Reuses the git prefilter from the code-change package under the git_test feature. By default it
 * uses the process working directory and a UTC system clock.
 */
package com.sylador.pitest.testchange;

import com.sylador.pitest.codechange.GitPrefilterFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;

import org.pitest.plugin.Feature;

public class GitTestChangePreInterceptorFactory extends GitPrefilterFactory {

  /**
   * Built once and handed to the superclass constructor.
   */
  private static final Feature PROVIDES = Feature.named("git_test")
      .withOnByDefault(false)
      .asInternalFeature()
      .withDescription("Mutate only classes covered by modified tests");

  public GitTestChangePreInterceptorFactory() {
    this(Paths.get("").toAbsolutePath(), Clock.systemUTC());
  }

  public GitTestChangePreInterceptorFactory(Path baseDir, Clock clock) {
    super(baseDir, clock, PROVIDES);
  }

}
