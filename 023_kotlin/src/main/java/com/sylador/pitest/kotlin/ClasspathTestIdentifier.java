package com.sylador.pitest.kotlin;

import java.util.Set;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ProjectClassPaths;

/**
 * Treats every class outside the project's production code as a test, so library classes on the
 * classpath also count as tests.
 */
public class ClasspathTestIdentifier implements TestIdentifier {

  private final ProjectClassPaths classpath;
  private final Set<ClassName> production;

  public ClasspathTestIdentifier(ProjectClassPaths classpath) {
    this.classpath = classpath;
    // The production class names are collected once into a set so that each lookup is a hash test
    // rather than a classpath scan.
    this.production = this.classpath.code().stream().collect(Collectors.toSet());
  }

  @Override
  public boolean isTest(ClassName clazz) {
    return !production.contains(clazz);
  }


}
