package com.sylador.pitest.extended.licence;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Logger;

import org.pitest.util.Log;

public class WorkingDirLicenceSource implements ResourceSource {

    private static final Logger LOG = Log.getLogger();
    
    private final Path workingDir;
    private final Optional<Path> repoRoot;

    public WorkingDirLicenceSource(Path workingDir, Optional<Path> repoRoot) {
        this.workingDir = workingDir;
        this.repoRoot = repoRoot;
    }

    @Override
    public Optional<InputStream> find(String resource) {
        Optional<InputStream> inWorkingDir = toInputStream(workingDir, resource);
        if (inWorkingDir.isPresent())
            return inWorkingDir;
        
        // The repo root is searched only when the working dir has no such file, so a licence in
        // the working dir takes precedence; with no repo root the result is empty.
        return repoRoot.flatMap(p -> toInputStream(p, resource));
    }

    private Optional<InputStream> toInputStream(Path p, String resource) {
        var licence = p.resolve(resource);
        LOG.info("Looking for " + licence);
        if (Files.exists(licence)) {
            LOG.info("Found " + licence);
            try {
                // The caller owns the returned stream and must close it.
                return Optional.of(Files.newInputStream(p.resolve(resource)));
            } catch (IOException e) {
                // A file that exists but can't be opened throws here instead of falling back to
                // the repo root.
                throw new RuntimeException(e);
            }
        } else {
            return Optional.empty();
        }
    }

}
