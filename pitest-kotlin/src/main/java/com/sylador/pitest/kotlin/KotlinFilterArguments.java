/*
 * Bundles the per-class context that filters and modifications receive: the class tree, its parsed
 * source map, the locations of methods holding inlined code, the interceptor parameters, the test
 * classifier and the target-class predicate.
 */
package com.sylador.pitest.kotlin;

import com.sylador.pitest.kotlin.inlining.smap.SMap;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.engine.Location;

public class KotlinFilterArguments {

  private final ClassTree currentClass;
  /**
   * Null when the class has no source debug data; smap() exposes that case as an empty Optional
   * instead.
   */
  private final SMap smap;
  /**
   * Locations of methods in this class that receive inlined lines; empty when inlining calculation
   * is off.
   */
  private final Set<Location> inlinedMethods;
  private final InterceptorParameters params;
  private final Predicate<ClassName> target;
  private final TestIdentifier testIdentifier;

  public KotlinFilterArguments(ClassTree currentClass, SMap smap, Set<Location> inlinedMethods,
                               InterceptorParameters params, TestIdentifier testIdentifier, Predicate<ClassName> target) {
    this.currentClass = currentClass;
    this.smap = smap;
    this.inlinedMethods = inlinedMethods;
    this.params = params;
    this.testIdentifier = testIdentifier;
    this.target = target;
  }

  public ClassTree currentClass() {
    return currentClass;
  }

  public Optional<SMap> smap() {
    return Optional.ofNullable(smap);
  }

  public Set<Location> inlinedMethods() {
    return inlinedMethods;
  }

  public InterceptorParameters params() {
    return params;
  }

  public TestIdentifier testId() {
    return testIdentifier;
  }

  public Predicate<ClassName> target() {
    return target;
  }
}
