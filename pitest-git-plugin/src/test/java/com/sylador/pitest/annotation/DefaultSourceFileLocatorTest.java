/*
 * Tests DefaultSourceFileLocator against an in-memory Unix file system from Jimfs. Each test
 * creates empty source files under src/main/java of a fake project root, builds a locator over
 * that root and the main and test source directories, and checks the string it returns for a class
 * name and source file name. Found files come back as paths relative to the working directory, and
 * when nothing matches the second argument is returned unchanged.
 */
package com.sylador.pitest.annotation;

import static com.google.common.jimfs.Jimfs.newFileSystem;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.jimfs.Configuration;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pitest.classinfo.ClassName;

class DefaultSourceFileLocatorTest {
    /**
     * JUnit Jupiter makes a new instance per test by default, so each test gets a fresh, empty
     * in-memory file system.
     */
    FileSystem fs = newFileSystem(Configuration.unix());

    Path workingDir = fs.getPath("/some/root/path");
    Path src = workingDir.resolve("src/main/java");
    Path test = workingDir.resolve("src/test/java");

    /**
     * The locator is given both source roots, so both must exist before any test builds it, even
     * when a test puts no file in them.
     */
    @BeforeEach
    void createStructure() throws Exception {
        Files.createDirectories(workingDir);
        Files.createDirectories(src);
        Files.createDirectories(test);
    }

    @Test
    void locatesFilesInDefaultPackage() throws Exception {
        create(src.resolve("Class.java"));

        DefaultSourceFileLocator underTest = new DefaultSourceFileLocator(workingDir, Arrays.asList(src, test));

        // A class in the default package has no package segments, so the expected path is just the
        // source root plus the file name.
        String actual = underTest.findSourceFile(ClassName.fromString("Class"), "Class.java");
        assertThat(actual).isEqualTo("src/main/java/Class.java");
    }

    @Test
    void locatesFilesInNormalPackages() throws Exception {
        create(src.resolve("com/example/bar/Class.java"));

        DefaultSourceFileLocator underTest = new DefaultSourceFileLocator(workingDir, Arrays.asList(src, test));

        String actual = underTest.findSourceFile(ClassName.fromString("com/example/bar/Class"), "Class.java");
        assertThat(actual).isEqualTo("src/main/java/com/example/bar/Class.java");
    }

    @Test
    void resolvesCorrectFileWhenClassInMoreThanOnePackage() throws Exception {
        create(src.resolve("com/example/bar/Class.java"));
        create(src.resolve("com/example/foo/Class.java"));

        DefaultSourceFileLocator underTest = new DefaultSourceFileLocator(workingDir, Arrays.asList(src, test));

        // Two files share the name Class.java, so only the package segments of the class name
        // (foo, not bar) can pick the right one.
        String actual = underTest.findSourceFile(ClassName.fromString("com/example/foo/Class"), "Class.java");
        assertThat(actual).isEqualTo("src/main/java/com/example/foo/Class.java");
    }

    @Test
    void returnsRawFileNameWhenNoMatchingFilesExist() throws Exception {
        // no files have been created

        DefaultSourceFileLocator underTest = new DefaultSourceFileLocator(workingDir, Arrays.asList(src, test));

        // Nothing was created, so the lookup finds no file and the result falls back to the raw
        // file name "Class.java", not to anything built from the class name.
        String actual = underTest.findSourceFile(ClassName.fromString("com/example/bar/DoesNotExist"), "Class.java");
        assertThat(actual).isEqualTo("Class.java");
    }

    /**
     * Parent directories are created first because Files.createFile fails when the parent is
     * missing.
     */
    private Path create(Path path) throws Exception {
        Files.createDirectories(path.getParent());
        Files.createFile(path);
        return path;
    }

}
