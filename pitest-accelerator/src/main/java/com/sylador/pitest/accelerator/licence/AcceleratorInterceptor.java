/*
 * Runs as a pre-scan filter over each class's mutations and aborts the run if any mutation belongs
 * to a class the licence filter rejects. Accepted batches are returned unchanged, so it checks
 * mutations without removing any.
 */
package com.sylador.pitest.accelerator.licence;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

class AcceleratorInterceptor implements MutationInterceptor {

	private final Predicate<ClassName> filter;

	AcceleratorInterceptor(final Predicate<ClassName> filter) {
		this.filter = filter;
	}

	@Override
	public InterceptorType type() {
		return InterceptorType.PRE_SCAN_FILTER;
	}

	@Override
	public void begin(final ClassTree clazz) {
	}

	@Override
	public Collection<MutationDetails> intercept(
			final Collection<MutationDetails> mutations, final Mutater m) {
		// fail hard if we find a class that is not accepted
		final Optional<ClassName> unlicenced = mutations
				.stream()
				.map(MutationDetails::getClassName)
				.filter(filter.negate())
				.findAny();

		// findAny may report any rejected class, not necessarily the first, and the message names
		// only its package.
		unlicenced.ifPresent(clazz -> {
			throw new RuntimeException(
					"Vendorsoft accelerator is not licenced for package " + clazz.getPackage()
			);
		});

		return mutations;
	}

	@Override
	public void end() {
	}

}
