/*
 * Builds a test unit for one method with its per-test lifecycle methods; BeforeAll support
 * defaults to true.
 */
package com.sylador.pitest.accelerator;

import java.lang.reflect.Method;
import java.util.List;

public interface FastUnitFactory {

  public FastUnit makeTest(Class<?> clazz, Method method, List<Method> befores,
                           List<Method> afters);

  public default boolean supportsBeforeAlls() {
    return true;
  }

}
