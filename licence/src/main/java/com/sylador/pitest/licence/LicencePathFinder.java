/*
 * Walks up from a start directory to the nearest directory that holds either legacy licence file
 * name. It gives up after a set number of parent steps or at the top of the path.
 */
package com.sylador.pitest.licence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.logging.Logger;

import org.pitest.util.Log;

public class LicencePathFinder implements PathFinder {

	public static int MAX_BACK_STEPS = 12;

	private static final Logger LOG = Log.getLogger();

	private final int  maxBackSteps;
	private final Path start;

	public LicencePathFinder(final Path start) {
		this(start, MAX_BACK_STEPS);
	}
	public LicencePathFinder(final Path start, final int maxBackSteps) {
		this.start = start;
		this.maxBackSteps = maxBackSteps;
	}

	@Override
	public Optional<Path> findPath() {
		return findLicencePath(this.start, 0);
	}

	/**
	 * Level counts parent steps, so the default of 12 checks up to 13 directories, the start
	 * included. A relative start stops at its first name element, where getParent returns null.
	 */
	private Optional<Path> findLicencePath(final Path dir, final int level) {
		if (level > maxBackSteps) {
			return Optional.empty();
		}
		if (Files.exists(dir.resolve("cdg-pitest-licence.txt")) ||
				Files.exists(dir.resolve("arcmutate-licence.txt"))) {
			return Optional.of(dir);
		}
		final Path parent = dir.getParent();
		if (parent == null) {
			LOG.warning("Reached root or relative path supplied");
			return Optional.empty();
		}
		return findLicencePath(parent, level + 1);
	}

}
