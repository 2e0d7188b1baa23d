/*
 * Reports whether MockK's KeepMocks annotation sits on the test class or on the test method;
 * either one alone is enough to return true.
 */
package com.sylador.pitest.accelerator.mockk;

import io.mockk.junit5.MockKExtension;

import java.lang.reflect.Method;
import java.util.function.BiFunction;

public class KeepMockAnnotationCheck implements BiFunction<Class<?>, Method, Boolean> {

    @Override
    public Boolean apply(Class<?> clazz, Method method) {
        return clazz.getAnnotation(MockKExtension.KeepMocks.class) != null
            || method.getAnnotation(MockKExtension.KeepMocks.class) != null;
    }

}
