/*
 * Supplies a directory in which to look for a legacy licence file, or empty when none is found.
 */
package com.sylador.pitest.licence;

import java.nio.file.Path;
import java.util.Optional;

public interface PathFinder {
	Optional<Path> findPath();
}
