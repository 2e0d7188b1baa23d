/*
 * PIT listener factory for the "gitci" feature, which builds the listener that writes source
 * annotations. getListener reads the level setting (default WARNING) and maxSteps, the number of
 * directories to climb. It then runs a licence check using those steps, from whose package globs
 * it builds the class filter. Finally it hands a source file locator to a
 * SourceAnnotationListener. The locator resolves files under the run's source directories and is
 * wrapped so paths become relative to a git repository when RepoRootFinder finds one within
 * maxSteps.
 */
package com.sylador.pitest.annotation;

import com.sylador.pitest.git.RepoRootFinder;
import com.sylador.pitest.licence.Licence;
import com.sylador.pitest.licence.LicencePathFinder;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.ListenerArguments;
import org.pitest.mutationtest.MutationResultListener;
import org.pitest.mutationtest.MutationResultListenerFactory;
import org.pitest.plugin.Feature;
import org.pitest.plugin.FeatureParameter;
import org.pitest.util.Glob;

public class SourceAnnotationFactory implements MutationResultListenerFactory {

    /**
     * Shares RepoRootFinder's own default, so the licence search and the repository search climb
     * the same distance unless maxSteps is set.
     */
    private static final int DEFAULT_DIRECTORY_STEPS = RepoRootFinder.DEFAULT_BACK_STEPS;

    private static final FeatureParameter LEVEL = FeatureParameter
            .named("level")
            .withDescription("Level at which to create annotations error, warning, info");

    private static final FeatureParameter DIRECTORY_STEPS = FeatureParameter
            .named("maxSteps")
            .withDescription("Max number of directories to ascending looking for a git repo.");


    private final Clock clock;
    private final Path workingDir;

    public SourceAnnotationFactory() {
        // Uses the JVM's current directory made absolute, so relative source directories resolve
        // against it.
        this(Clock.systemUTC(), Paths.get("").toAbsolutePath());
    }

    /**
     * Clock and directory are injectable so the licence check and path lookups can be driven with
     * fixed values.
     */
    public SourceAnnotationFactory(Clock clock, Path workingDir) {
        this.clock = clock;
        this.workingDir = workingDir;
    }

    @Override
    public Feature provides() {
        return Feature.named("gitci")
                .withDescription("Git CI integration")
                .withOnByDefault(true)
                .withParameter(LEVEL);
    }

    @Override
    public String name() {
        return "gitci";
    }

    @Override
    public String description() {
        return "Git CI annotations plugin";
    }

    @Override
    public MutationResultListener getListener(Properties props, ListenerArguments args) {
        // A value such as "error" becomes ERROR; a name that is not a level makes fromString throw
        // and no listener is built.
        AnnotationLevel level = args.settings()
                .flatMap(settings -> settings.getString(LEVEL.name()))
                .map(AnnotationLevel::fromString)
                .orElse(AnnotationLevel.WARNING);

        // A non-numeric value makes parseInt throw NumberFormatException.
        int maxSteps = args.settings()
                .flatMap(settings -> settings.getString(DIRECTORY_STEPS.name()))
                .map(Integer::parseInt)
                .orElse(DEFAULT_DIRECTORY_STEPS);

        LicencePathFinder licenceFinder = new LicencePathFinder(workingDir, maxSteps);

        // The licence check runs before the listener exists, and its package list decides which
        // classes get annotations.
        Licence licence = Licence.findAndCheckLicence(
                this.clock,
                Paths.get(args.data().getReportDir()),
                workingDir,
                licenceFinder,
                "GIT");

        return new SourceAnnotationListener(makeFilter(licence),
                level,
                args.getOutputStrategy(),
                sourceFileLocator(args, maxSteps));
    }

    /**
     * Locates the run's source files; simplified.json takes its source paths from this too.
     */
    public SourceFileLocator sourceFileLocator(ListenerArguments args, int maxSteps) {
        List<Path> paths = args.data().getSourceDirs().stream()
                .map(File::toPath)
                .collect(Collectors.toList());
        return decorateIfRequired(maxSteps, new DefaultSourceFileLocator(workingDir, paths));
    }

    /**
     * A class passes only when at least one licence glob matches its dotted Java name, for example
     * com.a.B against com.a.*.
     */
    private Predicate<ClassName> makeFilter(Licence licence) {
        Collection<Predicate<String>> globs = Glob.toGlobPredicates(licence.packages());
        return c -> globs.stream().anyMatch(g -> g.test(c.asJavaName()));
    }

    /**
     * When no repository is found within maxSteps, the undecorated locator is used, so paths stay
     * relative to the working directory.
     */
    private SourceFileLocator decorateIfRequired(int maxSteps, SourceFileLocator locator) {
        RepoRootFinder repoFinder = new RepoRootFinder(workingDir, maxSteps);
        return repoFinder
                .findPath()
                .map(rewritePathsRelativeToGitRepo(maxSteps, locator))
                .orElse(locator);
    }

    /**
     * maxSteps is reused here as the depth of the directory scan under the repository root.
     */
    private Function<Path, SourceFileLocator> rewritePathsRelativeToGitRepo(int maxSteps, SourceFileLocator locator) {
        return path -> GitSourcePathDecorator.createFromGitLocation(path, maxSteps, locator);
    }
}
