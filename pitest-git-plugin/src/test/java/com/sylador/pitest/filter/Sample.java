/*
 * Holds a class name, a compiler string and a ClassTree as plain fields with no behaviour.
 */
package com.sylador.pitest.filter;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassName;

class Sample {

    ClassName className;
    String compiler;
    ClassTree clazz;



}
