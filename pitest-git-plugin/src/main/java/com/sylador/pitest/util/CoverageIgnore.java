package com.sylador.pitest.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To be placed on methods that should not be counted as covered.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CoverageIgnore {
}
