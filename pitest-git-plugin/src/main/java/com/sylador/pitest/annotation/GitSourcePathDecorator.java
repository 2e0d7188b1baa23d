/*
 * Rewrites a path found by a wrapped locator so that it is relative to a git repository root. At
 * creation it lists every directory up to the given depth under the root, including the root
 * itself. Each lookup resolves the child's result against those directories and relativizes the
 * first one that exists against the root, or else returns the child's result unchanged.
 */
package com.sylador.pitest.annotation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;

public class GitSourcePathDecorator implements SourceFileLocator {

    private final Path gitRoot;
    private final List<Path> roots;
    private final SourceFileLocator child;

    GitSourcePathDecorator(Path gitRoot, List<Path> roots, SourceFileLocator child) {
        this.gitRoot = gitRoot;
        this.roots = roots;
        this.child = child;
    }

    /**
     * The directory list is taken once here, so directories created after construction are never
     * searched; a depth of 0 yields only gitRoot.
     */
    public static GitSourcePathDecorator createFromGitLocation(Path gitRoot, int depth, SourceFileLocator child) {
        try {
            List<Path> roots = Files.find(gitRoot, depth, isDirectory())
                    .collect(Collectors.toList());
            return new GitSourcePathDecorator(gitRoot, roots, child);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static BiPredicate<Path, BasicFileAttributes> isDirectory() {
        return (p, a) -> a.isDirectory();
    }

    @Override
    public String findSourceFile(ClassName className, String filename) {
        String relative = child.findSourceFile(className, filename);

        // For a child result of src/main/java/com/a/B.java and an existing
        // module-x/src/main/java/com/a/B.java, this returns module-x/src/main/java/com/a/B.java;
        // with several matches, the winner depends on the order Files.find walked the tree.
        return roots.stream()
                .map(root -> root.resolve(relative))
                .filter(Files::exists)
                .findFirst()
                .map(p -> gitRoot.relativize(p).toString())
                .orElse(relative);
    }
}
