/*
 * Builds the plain test unit for one test method, named after the method and its class, with no
 * mock setup around it.
 */
package com.sylador.pitest.accelerator;

import java.lang.reflect.Method;
import java.util.List;

import org.pitest.testapi.Description;

public class BasicFastUnitFactory implements FastUnitFactory {

    @Override
    public FastUnit makeTest(Class<?> clazz, Method method, List<Method> befores, List<Method> afters) {
        return new FastUnit(clazz, method, befores, afters, new Description(method.getName(), clazz));
    }

}
