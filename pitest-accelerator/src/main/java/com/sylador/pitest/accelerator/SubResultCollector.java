/*
 * Records the throwable reported when a test ends, so a caller can stop after a failure. Each
 * notifyEnd with a throwable replaces the stored value, and the other callbacks leave it
 * untouched.
 */
package com.sylador.pitest.accelerator;

import org.pitest.testapi.Description;
import org.pitest.testapi.ResultCollector;

class SubResultCollector implements ResultCollector {
	private Throwable failure = null;

	@Override
	public void notifyStart(Description description) {
	}

	@Override
	public void notifyEnd(Description description, Throwable t) {
		failure = t;
	}

	@Override
	public void notifyEnd(Description description) {
	}

	@Override
	public void notifySkipped(Description description) {
	}

	/**
	 * True once a failing end has been reported and no later call has set the value back to null.
	 */
	public boolean shouldExit() {
		return failure != null;
	}

	Throwable failure() {
		return failure;
	}
}
