/*
 * Declares a lookup that turns a resource name into an optional input stream.
 */
package com.sylador.pitest.licence;

import java.io.InputStream;
import java.util.Optional;

interface ResourceSource {
    Optional<InputStream> find(String resource);
}
