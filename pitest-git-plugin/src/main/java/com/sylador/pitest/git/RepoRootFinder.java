/*
 * Walks up from a start directory looking for a .git entry; findPath does the search and findGit
 * opens the directory it finds with JGit.
 */
package com.sylador.pitest.git;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.eclipse.jgit.api.Git;

/**
 * Looks for the work tree holding .git in the start directory and up to maxSteps of its parents.
 */
public class RepoRootFinder {

    /**
     * Two steps means the start, its parent and its grandparent are checked.
     */
    public static final int DEFAULT_BACK_STEPS = 2;

    private final Path start;
    private final int maxSteps;

    public RepoRootFinder(Path start, int maxSteps) {
        this.start = start;
        this.maxSteps = maxSteps;
    }

    public Optional<Git> findGit() {
        return findPath().map(this::open);
    }

    public Optional<Path> findPath() {
        Path dir = start.toAbsolutePath();
        // Step 0 is the start itself; reaching the filesystem root makes dir null and ends the
        // search early.
        for (int step = 0; step <= maxSteps && dir != null; step++) {
            // Files.exists accepts a .git file as well as a directory.
            if (Files.exists(dir.resolve(".git"))) {
                return Optional.of(dir);
            }
            dir = dir.getParent();
        }
        return Optional.empty();
    }

    private Git open(Path dir) {
        try {
            // The caller must close the returned Git.
            return Git.open(dir.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
