/*
 * Decides whether a class counts as test code; a lambda can implement it.
 */
package com.sylador.pitest.kotlin;

import org.pitest.classinfo.ClassName;

@FunctionalInterface
public interface TestIdentifier {

  boolean isTest(ClassName clazz);

}
