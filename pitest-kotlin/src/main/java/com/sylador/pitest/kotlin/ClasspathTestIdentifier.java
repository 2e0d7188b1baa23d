/*
 * Classifies a class as test code when it is absent from the project's production code set, which
 * is copied once at construction for lookups.
 */
package com.sylador.pitest.kotlin;

import java.util.HashSet;
import java.util.Set;

import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ProjectClassPaths;

public class ClasspathTestIdentifier implements TestIdentifier {

    private final ProjectClassPaths classpath;
    private final Set<ClassName> production;


    public ClasspathTestIdentifier(ProjectClassPaths classpath) {
        this.classpath = classpath;
        // Copying into a HashSet makes each isTest call a hash lookup, and classes added to the
        // classpath afterwards are never seen.
        this.production = new HashSet<>(this.classpath.code());
    }

    // anything not on the production code path is treated as test code
    @Override
    public boolean isTest(ClassName clazz) {
        return !production.contains(clazz);
    }



}
