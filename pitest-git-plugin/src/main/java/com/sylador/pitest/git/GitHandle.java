/*
 * Turns a JGit tree diff into per-file sets of changed line numbers. changedLines builds a
 * DiffFormatter that writes nowhere, limits it to the given directories unless the root is among
 * them, and scans the two trees that tree picks for each ref: the working tree for LOCAL, an empty
 * tree for HEAD when nothing is committed, otherwise the commit's tree. Each edit's new-side range
 * is expanded into single 1-based line numbers.
 */
package com.sylador.pitest.git;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.PathFilterGroup;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Runs the diff between two refs with JGit.
 */
public class GitHandle {

    /**
     * Not closed here; the Git belongs to whoever passed it in.
     */
    private final Git git;

    public GitHandle(Git git) {
        this.git = git;
    }

    /**
     * Changed line numbers (from 1) of the new side of each changed file under the given repository
     * relative directories, keyed by the file's new path.
     */
    public Map<String, Set<Integer>> changedLines(GitRef since, GitRef to, Collection<String> dirs) {
        Map<String, Set<Integer>> changes = new HashMap<>();
        // With no directories there is nothing to look under, so no diff is run.
        if (dirs.isEmpty()) {
            return changes;
        }
        Repository repo = git.getRepository();
        try (DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            formatter.setRepository(repo);
            // An empty directory string is the repository root, so every path is wanted and no
            // filter is set.
            if (!dirs.contains("")) {
                formatter.setPathFilter(PathFilterGroup.createFromStrings(dirs));
            }
            for (DiffEntry entry : formatter.scan(tree(repo, since), tree(repo, to))) {
                // A deleted file has no new side whose lines could be marked.
                if (entry.getChangeType() == DiffEntry.ChangeType.DELETE) {
                    continue;
                }
                // The TreeSet keeps lines sorted and unique; a file whose edit list is empty, such
                // as a rename alone, still gets an empty entry.
                Set<Integer> lines = changes.computeIfAbsent(entry.getNewPath(), p -> new TreeSet<>());
                for (Edit edit : formatter.toFileHeader(entry).toEditList()) {
                    for (int line = edit.getBeginB(); line < edit.getEndB(); line++) {
                        lines.add(line + 1);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return changes;
    }

    private AbstractTreeIterator tree(Repository repo, GitRef ref) throws IOException {
        if (GitRef.LOCAL.equals(ref)) {
            // The file tree iterator sees uncommitted and untracked files as they are on disk.
            return new FileTreeIterator(repo);
        }
        // The ^{tree} suffix peels a commit or tag down to its tree, so branches, tags and shas
        // all resolve the same way.
        ObjectId tree = repo.resolve(ref.ref() + "^{tree}");
        if (tree == null) {
            // HEAD of a repository without commits
            if (GitRef.HEAD.equals(ref)) {
                return new EmptyTreeIterator();
            }
            throw new IllegalArgumentException("Could not resolve git ref " + ref);
        }
        CanonicalTreeParser parser = new CanonicalTreeParser();
        try (ObjectReader reader = repo.newObjectReader()) {
            parser.reset(reader, tree);
        }
        return parser;
    }
}
