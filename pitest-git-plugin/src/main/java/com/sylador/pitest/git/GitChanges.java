package com.sylador.pitest.git;

import com.sylador.pitest.licence.Licence;
import com.sylador.pitest.licence.LicencePathFinder;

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
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.util.Glob;
import org.pitest.util.Log;

/**
 * Finds the class and line locations changed between two refs in the repository above the working
 * directory, limited to the licenced packages.
 */
public class GitChanges {
    private static final Logger LOG = Log.getLogger();

    private final Path workingDir;
    private final Clock clock;

    public GitChanges(Path workingDir, Clock clock) {
        this.workingDir = workingDir;
        this.clock = clock;
    }

    /**
     * The licence is checked before the repository is opened. Returns null when no repository is
     * found within the finder's steps, which callers read as no filtering.
     */
    public Set<MutantLocation> findChanges(RepoRootFinder rootFinder, GitRef since, GitRef to, Scope scope, ReportOptions data) {
        Licence licence = checkLicence(data);

        LOG.info("Analysing " + since + " vs " + to + " at " + scope + " scope.");

        Optional<Git> maybeGit = rootFinder.findGit();
        if (!maybeGit.isPresent()) {
            LOG.info("No git repository found. Mutations will not be filtered.");
            return null;
        }

        FilenameToPackageMapper mapper = FilenameToPackageMapper.makeForTargets(data
                                                                                      .getTargetClassesFilter(),
                                                                                data
                                                                                      .getClassPath());

        try (Git git = maybeGit.get()) {
            return findChanges(git, licence, data.getSourceDirs(), mapper, since, to);
        }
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

    /**
     * The legacy licence file is looked for from the working directory, so it is found even where
     * no repository is reachable.
     */
    private Licence checkLicence(ReportOptions data) {
        return Licence.findAndCheckLicence(clock, Paths.get(data.getReportDir()), workingDir, new LicencePathFinder(workingDir), "GIT");
    }
}
