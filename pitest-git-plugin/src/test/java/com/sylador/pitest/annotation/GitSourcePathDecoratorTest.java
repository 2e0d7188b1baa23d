/*
 * Checks that GitSourcePathDecorator, built from a checkout directory with the number 2 and
 * wrapping a mocked SourceFileLocator, turns the bare file name the mock returns into that file's
 * path below the checkout, found on an in-memory Unix file system.
 */
package com.sylador.pitest.annotation;

import static com.google.common.jimfs.Jimfs.newFileSystem;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.jimfs.Configuration;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.pitest.classinfo.ClassName;

class GitSourcePathDecoratorTest {


    FileSystem fs = newFileSystem(Configuration.unix());
    SourceFileLocator child = mock(SourceFileLocator.class);

    @Test
    void resolvesFilesInLeafPaths() throws Exception {
        // "root" is a relative path, so Jimfs resolves it against its own working directory.
        Path checkoutDir =  fs.getPath("root");

        Files.createDirectories(checkoutDir.resolve("a/aa"));
        Files.createFile(checkoutDir.resolve("a/aa/TheFile"));

        // The mock answers "TheFile" for any input, so the empty class and file names passed below
        // have no effect on the result.
        when(child.findSourceFile(any(ClassName.class), anyString())).thenReturn("TheFile");

        GitSourcePathDecorator underTest = GitSourcePathDecorator.createFromGitLocation(fs.getPath("root"), 2, child);

        String actual = underTest.findSourceFile(ClassName.fromString(""), "");
        // The file sits two directories below root, in a/aa, and the expected result is that path
        // relative to the checkout.
        assertThat(actual).isEqualTo("a/aa/TheFile");
    }
}
