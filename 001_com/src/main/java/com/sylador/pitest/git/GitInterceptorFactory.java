package com.sylador.pitest.git;

import com.sylador.pitest.licence.Licence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;
import org.pitest.plugin.FeatureParameter;
import org.pitest.util.Glob;
import org.pitest.util.Log;

/**
 * Turns the GIT feature parameters into a GitFilter. The feature is off by default, so it only
 * runs when enabled explicitly.
 */
public final class GitInterceptorFactory implements MutationInterceptorFactory {
    private static final Logger LOG = Log.getLogger();

    public static final int DEFAULT_BACK_STEPS = 2;
    private final static FeatureParameter FROM = FeatureParameter.named("from")
                                                                 .withDescription("Analyse commits since this ref or branch");
    private final static FeatureParameter TO = FeatureParameter.named("to")
                                                               .withDescription("Analyse up to this ref of branch. Defaults to analysing uncommitted changes.");
    private final static FeatureParameter SCOPE = FeatureParameter.named("scope")
                                                                  .withDescription(
                                                                          "Limit analysis to changed classes or lines with CLASS or LINE (default)");

    /**
     * Read in createInterceptor and falls back to DEFAULT_BACK_STEPS. It bounds how many parent
     * directories above the working directory are searched for a repository.
     */
    private final static FeatureParameter DIRECTORY_STEPS = FeatureParameter.named("maxSteps")
                                                                            .withDescription("Max number of directories to ascending looking for a git repo.");

    private final Clock clock;
    private final Path workingDir;

    /**
     * Uses the absolute current directory and a UTC clock. The package-private constructor lets
     * both be supplied instead.
     */
    public GitInterceptorFactory() {
        this(Paths.get("").toAbsolutePath(), Clock.systemUTC());
    }

    GitInterceptorFactory(Path workingDir, Clock clock) {
        this.workingDir = workingDir;
        this.clock = clock;
    }

    @Override
    public String description() {
        return "Git filter";
    }

    @Override
    public Feature provides() {
        return Feature.named("GIT")
                      .withOnByDefault(false)
                      .withDescription("Limits mutation by git commit")
                      .withParameter(FROM)
                      .withParameter(TO)
                      .withParameter(SCOPE);
    }

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters params) {

        int maxSteps = params.getInteger(DIRECTORY_STEPS)
                             .orElse(DEFAULT_BACK_STEPS);
        RepoRootFinder rootFinder = new RepoRootFinder(workingDir, maxSteps);
        // The licence is resolved before any parameters are parsed or the repository is opened,
        // using the same root finder that is later used to find git.
        Licence licence = checkLicence(rootFinder);

        // With neither parameter set, the comparison is HEAD against LOCAL, which the TO
        // description calls uncommitted changes.
        GitRef since = params.getString(FROM)
                             .map(GitRef::fromString)
                             .orElse(GitRef.HEAD);


        GitRef to = params.getString(TO)
                          .map(GitRef::fromString)
                          .orElse(GitRef.LOCAL);

        Scope scope = params.getString(SCOPE)
                            .map(Scope::fromString)
                            .orElse(Scope.LINE);

        LOG.info("Analysing " + since + " vs " + to + " at " + scope + " scope.");

        Optional<Git> maybeGit = rootFinder.findGit();

        FilenameToPackageMapper mapper = FilenameToPackageMapper.makeForTargets(params.data()
                                                                                      .getTargetClassesFilter(),
                                                                                params.data()
                                                                                      .getClassPath());

        // If no repository is found within maxSteps, the predicate accepts every location, so
        // nothing is filtered out.
        Predicate<MutantLocation> predicate = maybeGit.map(git -> makePredicate(findChanges(git, licence,
                                                                                            params.data()
                                                                                                  .getSourceDirs(),
                                                                                            mapper,
                                                                                            since,
                                                                                            to),
                                                                                scope))
                                                      .orElse(l -> true);

        return new GitFilter(predicate);
    }

    private Set<MutantLocation> findChanges(Git git, Licence licence, Collection<File> codePaths, FilenameToPackageMapper fileMapper, GitRef since, GitRef to) {
        GitToPackageMapper mapper = new GitToPackageMapper(new GitHandle(git),
                                                           toRelativePathStrings(git.getRepository()
                                                                                    .getDirectory(), codePaths),
                                                           fileMapper);

        Set<MutantLocation> modified = mapper.findChangedLocations(since, to);

        Set<ClassName> affectedClasses = modifiedClasses(modified);
        LOG.info("Found " + modified.size() + " changes in " + affectedClasses.size() + " classes.");
        LOG.fine(() -> "Classes modified in this module were ["
                + affectedClasses.stream()
                                 .map(ClassName::asJavaName)
                                 .collect(Collectors.joining(","))
                + "]");

        // Changes outside the licenced package globs are dropped here. Because the class-scope
        // predicate is built from this set, those classes are excluded entirely, not just their
        // lines.
        Set<MutantLocation> licenced = modified.stream()
                                               .filter(isLicenced(licence))
                                               .collect(Collectors.toSet());

        if (licenced.size() != modified.size()) {
            LOG.warning("Some modified classes not in licenced package and will be ignored.");
        }

        return licenced;
    }


    /**
     * LINE needs an exact class and line match. CLASS accepts any line of a class with at least
     * one licenced change. The default branch only fires for Scope constants not handled here.
     */
    private Predicate<MutantLocation> makePredicate(Set<MutantLocation> changes, Scope scope) {
        switch (scope) {
            case LINE:
                return changes::contains;
            case CLASS:
                return classOnlyFilter(changes);
            default:
                throw new IllegalStateException("Unknown scope " + scope);
        }
    }

    private Predicate<MutantLocation> classOnlyFilter(Set<MutantLocation> changes) {
        Set<ClassName> changedClasses = modifiedClasses(changes);
        return l -> changedClasses.contains(l.className());
    }

    private Set<ClassName> modifiedClasses(Set<MutantLocation> modified) {
        return modified.stream()
                       .map(MutantLocation::className)
                       .collect(Collectors.toSet());
    }

    /**
     * getDirectory is the .git directory, so its parent is the work tree. Stripping that prefix
     * makes source dirs relative to the repository. For example, root /repo/.git and source
     * /repo/mod/src/main/java give mod/src/main/java. Null source dirs give an empty list.
     */
    private Collection<String> toRelativePathStrings(File root, Collection<File> files) {
        String sharedRoot = sharedRoot(root);
        if (files == null) {
            return Collections.emptyList();
        }
        return files.stream()
                    .map(this::asCanonicalPath)
                    .map(s -> s.replace(sharedRoot, ""))
                    .collect(Collectors.toList());
    }

    /**
     * The trailing separator is added so that stripped paths have no leading separator. A root
     * that already ends in one, such as a filesystem root, does not get it doubled.
     */
    private String sharedRoot(File root) {
        String sharedRoot = asCanonicalPath(root.getParentFile());
        if (!sharedRoot.endsWith(File.separator)) {
            sharedRoot = sharedRoot + File.separator;
        }
        return sharedRoot;
    }

    private String asCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException("Could not convert " + file + " to canonical path");
        }
    }

    /**
     * Licence packages are globs matched against dotted Java class names. A location is kept if
     * any glob matches.
     */
    private Predicate<MutantLocation> isLicenced(Licence licence) {
        Collection<Predicate<String>> globs = Glob.toGlobPredicates(licence.packages());
        return location -> globs.stream()
                                .anyMatch(g -> g.test(location.className()
                                                              .asJavaName()));
    }

    private Licence checkLicence(RepoRootFinder repoFinder) {
        return Licence.findAndCheckLicence(clock, workingDir, repoFinder);
    }
}
