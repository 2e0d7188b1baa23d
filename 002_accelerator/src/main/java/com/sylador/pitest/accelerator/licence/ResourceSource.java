package com.sylador.pitest.accelerator.licence;

import java.io.InputStream;
import java.util.Optional;

interface ResourceSource {
    /**
     * Empty when the resource is absent; the caller must close any returned stream.
     */
    Optional<InputStream> find(String resource);
}
