package com.sylador.pitest.accelerator.licence;

import java.io.InputStream;
import java.util.Optional;

public class EmbeddedResourceSource implements ResourceSource {

    @Override
    public Optional<InputStream> find(String resource) {
        // A missing resource gives null, mapped to empty; lookup uses the calling thread's context
        // loader.
        return Optional.ofNullable(Thread.currentThread().getContextClassLoader().getResourceAsStream(resource));
    }
}
