/*
 * Tests that WorkingDirLicenceSource finds a named file either in its starting directory or in the
 * optional root directory passed as its second argument, and yields nothing when neither holds it.
 * Each test builds its own tree on an in-memory Unix-style file system.
 */
package com.sylador.pitest.licence;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

class WorkingDirLicenceSourceTest {

    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets a fresh,
     * empty file system.
     */
    FileSystem fs = Jimfs.newFileSystem(Configuration.unix());

    @Test
    void returnsEmptyWhenMatchingFileNotPresent() throws IOException {
        Path module= fs.getPath("root/module");
        Files.createDirectories(module);
        // A differently named file means a match must come from the requested name, not from the
        // directory merely having content.
        Files.write(module.resolve("someotherfile.txt"),Collections.singleton("some data"));
        WorkingDirLicenceSource underTest = new WorkingDirLicenceSource(module, Optional.empty());
        Assertions.assertThat(underTest.find("licence.txt")).isEmpty();
    }

    @Test
    void usesFileInStartingDirWhenPresent() throws Exception {
        Path module= fs.getPath("root/module");
        Files.createDirectories(module);
        Files.write(module.resolve("licence.txt"),Collections.singleton("some data"));
        WorkingDirLicenceSource underTest = new WorkingDirLicenceSource(module, Optional.empty());
        Assertions.assertThat(underTest.find("licence.txt")).isPresent();
    }

    @Test
    void usesFileInRepoRootWhenPresent() throws Exception {
        // The variable named root holds "root/module", and the start directory is
        // "root/module/module", so licence.txt sits only in the directory passed as the second
        // argument.
        Path root= fs.getPath("root/module");
        Files.createDirectories(root.resolve("module"));
        Files.write(root.resolve("licence.txt"),Collections.singleton("some data"));
        WorkingDirLicenceSource underTest = new WorkingDirLicenceSource(root.resolve("module"), Optional.of(root));
        Assertions.assertThat(underTest.find("licence.txt")).isPresent();
    }

}
