/*
 * Turns git_test settings into pitest configuration. It searches upward from the working directory
 * for a git repo, collects the classes changed between two refs, and then excludes every test
 * class whose name does not match one of those classes. Any existing test exclusions stay in
 * place.
 */
package com.sylador.pitest.testchange;

import com.sylador.pitest.git.GitChanges;
import com.sylador.pitest.git.GitRef;
import com.sylador.pitest.git.MutantLocation;
import com.sylador.pitest.git.RepoRootFinder;
import com.sylador.pitest.git.Scope;
import com.sylador.pitest.util.ConfigUpdate;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.functional.prelude.Prelude;
import org.pitest.mutationtest.config.ConfigurationUpdater;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.plugin.Feature;
import org.pitest.plugin.FeatureParameter;
import org.pitest.plugin.FeatureSetting;
import org.pitest.util.Log;

public class TestChangeConfigUpdater implements ConfigurationUpdater {


  private final Clock clock;
  private final Path workingDir;

  public TestChangeConfigUpdater() {
    this(Paths.get("").toAbsolutePath(), Clock.systemUTC());
  }

  TestChangeConfigUpdater(Path workingDir, Clock clock) {
    this.workingDir = workingDir;
    this.clock = clock;
  }

  private static final Logger LOG = Log.getLogger();

  private static final FeatureParameter FROM = FeatureParameter
      .named("from")
      .withDescription("Analyse commits since this ref or branch");

  private static final FeatureParameter TO = FeatureParameter
      .named("to")
      .withDescription("Analyse up to this ref of branch. Defaults to analysing uncommitted changes.");

  private static final FeatureParameter DIRECTORY_STEPS = FeatureParameter
      .named("maxSteps")
      .withDescription("Max number of directories to ascending looking for a git repo.");


  @Override
  public void updateConfig(FeatureSetting params, ReportOptions toModify) {
    // Adds guessed src/test directories to the source dirs before findChanges, which receives the
    // same options.
    ConfigUpdate.addTestSourceDirs(toModify);

    int maxSteps = params.getInteger(DIRECTORY_STEPS.name())
        .orElse(RepoRootFinder.DEFAULT_BACK_STEPS);

    RepoRootFinder rootFinder = new RepoRootFinder(workingDir,maxSteps);

    // With neither parameter set, changes are read from HEAD up to the uncommitted local state.
    GitRef since = params.getString(FROM.name())
        .map(GitRef::fromString)
        .orElse(GitRef.HEAD);

    GitRef to = params.getString(TO.name())
        .map(GitRef::fromString)
        .orElse(GitRef.LOCAL);

    GitChanges changesClient = new GitChanges(workingDir, clock);

    Set<MutantLocation> changes = changesClient.findChanges(rootFinder, since, to, Scope.CLASS,toModify);

    // A null result is taken to mean that no repository was found, and the run stops instead of
    // mutating everything.
    if (changes == null) {
      throw new IllegalStateException("In changed test mode, but no git repo found.");
    }

    List<Predicate<String>> modifiedClasses = modifiedClasses(changes);

    LOG.info("Limiting analysis to modified tests for licenced packages only. "
        + modifiedClasses.size()
        + " classes (generated from files in both test and production source trees)"
        + " will be examined for tests.");

    // Without this, a change set that selects no tests would fail the run for lack of mutations.
    toModify.setFailWhenNoMutations(false);
    Collection<Predicate<String>> existingExclusions = toModify.getExcludedTestClasses();
    // Copied into a new list so the existing exclusions are kept and the returned collection is
    // not altered.
    List<Predicate<String>> exclusions = new ArrayList<>(existingExclusions);
    // A test class is excluded unless its name equals a changed class. For example, with changes
    // only in com.a.FooTest, com.a.FooTest is the only test class left to run.
    exclusions.add(Prelude.or(modifiedClasses).negate());
    toModify.setExcludedTestClasses(exclusions);
  }



  @Override
  public Feature provides() {
    // Unlike the factories, this feature is not internal and declares the three parameters that
    // updateConfig reads.
    return Feature.named("git_test")
        .withOnByDefault(false)
        .withDescription(description())
        .withParameter(FROM)
        .withParameter(TO)
        .withParameter(DIRECTORY_STEPS)
        ;
  }

  @Override
  public String description() {
    return "Mutate only code covered by changed tests.";
  }

  /**
   * One exact-match predicate per distinct class, so several changed lines in a single class give
   * one predicate.
   */
  private List<Predicate<String>> modifiedClasses(Set<MutantLocation> modified) {
    return modified.stream()
        .map(MutantLocation::className)
        .distinct()
        .map(this::asPredicate)
        .collect(Collectors.toList());
  }

  private Predicate<String> asPredicate(ClassName className) {
    return s -> {
      // Compares against the dotted Java name, so com.a.Foo$Inner does not match com.a.Foo.
      return s.equals(className.asJavaName());
    };
  }

}
