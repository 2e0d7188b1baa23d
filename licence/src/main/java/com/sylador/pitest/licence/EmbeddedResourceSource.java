/*
 * Finds resources through the current thread's context class loader, so lookups follow whichever
 * loader that thread carries.
 */
package com.sylador.pitest.licence;

import java.io.InputStream;
import java.util.Optional;

public class EmbeddedResourceSource implements ResourceSource {

    @Override
    public Optional<InputStream> find(String resource) {
        InputStream result = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(resource);
        // A missing resource gives an empty Optional rather than null.
        return Optional.ofNullable(result);
    }
}
