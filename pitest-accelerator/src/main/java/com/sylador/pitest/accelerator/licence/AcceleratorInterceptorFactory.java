/*
 * Builds the interceptor that enforces the accelerator licence. Each createInterceptor call finds
 * the licence from the current working directory, the configured report directory and the project
 * base. It checks that licence for the ACCELERATOR product against UTC time, then turns its
 * package globs into a class-name filter for AcceleratorInterceptor. Any failure to find or
 * validate a licence is thrown from createInterceptor.
 */
package com.sylador.pitest.accelerator.licence;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Collection;
import java.util.function.Predicate;

import com.sylador.pitest.licence.Licence;
import com.sylador.pitest.licence.LicencePathFinder;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.plugin.Feature;
import org.pitest.util.Glob;

public class AcceleratorInterceptorFactory implements MutationInterceptorFactory {

	private final FileSystem fs;

	public AcceleratorInterceptorFactory() {
		this(FileSystems.getDefault());
	}

	public AcceleratorInterceptorFactory(final FileSystem fs) {
		this.fs = fs;
	}

	@Override
	public MutationInterceptor createInterceptor(
			final InterceptorParameters interceptorParameters) {
		final Licence licence = findLicence(interceptorParameters.data());
		return new AcceleratorInterceptor(makeFilter(licence));
	}

	@Override
	public Feature provides() {
		// Marked internal and on by default, so the check runs without any configuration.
		return Feature
				.named("_acceleration support_")
				.asInternalFeature()
				.withOnByDefault(true);
	}

	@Override
	public String description() {
		return "Acceleration support";
	}

	/**
	 * Each package entry becomes a glob tested against the dotted class name, so com.example.*
	 * accepts com.example.Foo. A licence with no packages accepts no class, so every non-empty
	 * batch of mutations is rejected.
	 */
	private static Predicate<ClassName> makeFilter(final Licence licence) {
		final Collection<Predicate<String>> globs = Glob
				.toGlobPredicates(licence.packages());
		return c ->  globs.stream().anyMatch(g -> g.test(c.asJavaName()));
	}

	private Licence findLicence(final ReportOptions data) {
		try {
			// Both paths are resolved to real paths, so the report directory must already exist;
			// otherwise toRealPath throws IOException, which becomes IllegalStateException. The
			// working directory is where the legacy file search starts.
			final Path workingDir = fs.getPath("").toRealPath();
			final Path reportDir = fs.getPath(data.getReportDir()).toRealPath();
			final LicencePathFinder f = new LicencePathFinder(workingDir);
			// The project base serves as the working directory for the .pitest search, and a null
			// base simply skips that source.
			return Licence.findAndCheckLicence(
					Clock.systemUTC(),
					reportDir,
					data.getProjectBase(),
					f,
					"ACCELERATOR");
		}
		catch (final IOException e) {
			throw new IllegalStateException("IOException while looking for licence");
		}
	}

}
