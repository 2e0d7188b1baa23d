/*
 * Maps a class and its source file name to a path string.
 */
package com.sylador.pitest.annotation;

import org.pitest.classinfo.ClassName;

public interface SourceFileLocator {
    String findSourceFile(ClassName className, String filename);
}
