package com.sylador.pitest.aggregate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kept in the class file for bytecode tools, but invisible to runtime reflection.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CoverageIgnore {}
