/*
 * Joins the git diff to compiled classes. The constructor keeps only repository-relative source
 * roots, written with forward slashes. findChangedLocations passes those roots to GitHandle,
 * strips the matching root from each changed path and asks FilenameToPackageMapper for the classes
 * of what remains. Each of those classes is paired with each changed line of the file.
 */
package com.sylador.pitest.git;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;

/**
 * Maps the lines changed between two refs to the classes compiled from the changed files.
 */
public class GitToPackageMapper {

    private final GitHandle git;
    private final Collection<String> sourceRoots;
    private final FilenameToPackageMapper fileMapper;

    public GitToPackageMapper(GitHandle git, Collection<String> sourceRoots, FilenameToPackageMapper fileMapper) {
        this.git = git;
        // roots outside the repository cannot hold changed files
        this.sourceRoots = sourceRoots.stream()
                .map(r -> r.replace('\\', '/'))
                .filter(r -> !r.startsWith("/") && !r.startsWith(".."))
                .collect(Collectors.toList());
        this.fileMapper = fileMapper;
    }

    public Set<MutantLocation> findChangedLocations(GitRef since, GitRef to) {
        Set<MutantLocation> locations = new HashSet<>();
        for (Map.Entry<String, Set<Integer>> file : git.changedLines(since, to, sourceRoots).entrySet()) {
            for (String root : sourceRoots) {
                // An empty root matches every path; otherwise the trailing slash stops mod/src
                // from matching mod/src2/Foo.java.
                String prefix = root.isEmpty() ? "" : root + "/";
                if (file.getKey().startsWith(prefix)) {
                    // For root mod/src/main/java, the path mod/src/main/java/com/ex/Foo.java is
                    // looked up as com/ex/Foo.java; files the mapper does not know, such as
                    // resources, add nothing.
                    Collection<ClassName> classes = fileMapper.mapFileName(file.getKey().substring(prefix.length()));
                    // A file under two nested roots is looked up under both, and the set drops
                    // repeated locations.
                    for (ClassName clazz : classes) {
                        for (int line : file.getValue()) {
                            locations.add(MutantLocation.of(clazz, line));
                        }
                    }
                }
            }
        }
        return locations;
    }
}
