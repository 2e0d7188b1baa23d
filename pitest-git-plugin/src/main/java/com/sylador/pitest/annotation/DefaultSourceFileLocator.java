/*
 * Finds a class's source file by joining its package path and file name onto each source
 * directory. It returns an existing match as a path relative to the working directory, or the bare
 * file name when no directory contains it.
 */
package com.sylador.pitest.annotation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.pitest.classinfo.ClassName;

class DefaultSourceFileLocator implements SourceFileLocator {

    private final Path workingDir;
    private final List<Path> sourceDirs;

    public DefaultSourceFileLocator(Path workingDir, List<Path> sourceDirs) {
        this.workingDir = workingDir;
        this.sourceDirs = sourceDirs;
    }

    @Override
    public String findSourceFile(ClassName className, String filename) {
        // For package com.a and file B.java this builds com/a/B.java, using the working
        // directory's file system so the separator matches.
        Path classPackage = workingDir.getFileSystem().getPath(className.getPackage().asInternalName(), filename);
        return sourceDirs.stream()
                .map(p -> p.resolve(classPackage))
                .filter(Files::exists)
                .map(p -> workingDir.relativize(p).toString())
                .findAny()
                .orElse(filename);
    }
}
