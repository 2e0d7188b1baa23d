package com.sylador.pitest.kotlin.filters;

import org.pitest.bytecode.analysis.MethodTree;

class MethodLineNumberPair {
    final MethodTree method;
    final int line;

    MethodLineNumberPair(MethodTree method, int line) {
        this.method = method;
        this.line = line;
    }

    /**
     * The accessor name without its get or set prefix, so a getter and its setter share it.
     */
    String propertyName() {
        return method.rawNode().name.substring(3);
    }
}
