/*
 * Finds a named resource under a working directory, falling back to an optional repository root,
 * and returns it as an opened stream that the caller must close.
 */
package com.sylador.pitest.licence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Logger;

import org.pitest.util.Log;

public class WorkingDirLicenceSource implements ResourceSource {

    private static final Logger LOG = Log.getLogger();

    private final Path path;
    private final Optional<Path> repoRoot;

    public WorkingDirLicenceSource(Path path, Optional<Path> repoRoot) {
        this.path = path;
        this.repoRoot = repoRoot;
    }

    @Override
    public Optional<InputStream> find(String resource) {
        Optional<InputStream> inWorkingDir = toInputStream(path, resource);
        if (inWorkingDir.isPresent()) {
            return inWorkingDir;
        }
        // Reached only when the working directory lacks the file; an empty root gives an empty
        // result, so a resource found in neither place is not an error.
        return repoRoot.flatMap(p -> toInputStream(p, resource));
    }

    private Optional<InputStream> toInputStream(Path p, String resource) {
        Path licence = p.resolve(resource);
        LOG.info("Looking for " + licence);
        if (Files.exists(licence)) {
            LOG.info("Found " + licence);
            try {
                return Optional.of(Files.newInputStream(p.resolve(resource)));
            } catch (IOException e) {
                // A file that exists but cannot be opened fails with an unchecked exception rather
                // than falling through to the repository root.
                throw new RuntimeException(e);
            }
        } else {
            return Optional.empty();
        }
    }
}
