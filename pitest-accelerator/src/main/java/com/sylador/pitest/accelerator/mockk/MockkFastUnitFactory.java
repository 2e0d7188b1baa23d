/*
 * Creates MockkFastUnit tests and decides per test whether mocks survive cleanup. A JVM-wide
 * system property, read once in the constructor, is combined with a KeepMocks annotation check on
 * the class or method; either being true keeps mocks.
 */
package com.sylador.pitest.accelerator.mockk;

import com.sylador.pitest.accelerator.FastUnit;
import com.sylador.pitest.accelerator.FastUnitFactory;

import io.mockk.junit5.MockKExtension;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiFunction;

import org.pitest.testapi.Description;

public class MockkFastUnitFactory implements FastUnitFactory {

    private final boolean alwaysKeepMocks;
    private final MockkOperations operations;
    private final BiFunction<Class<?>, Method, Boolean> keepMocksCheck;

    public MockkFastUnitFactory(final MockkOperations operations) {
        this.operations = operations;
        this.alwaysKeepMocks = checkKeepMocksSystemProperty();
        this.keepMocksCheck = onlyIfAnnotationPresent();
    }

    private static BiFunction<Class<?>, Method, Boolean> onlyIfAnnotationPresent() {
        try {
            // Probes for the nested KeepMocks class through MockKExtension's class loader; if it
            // is absent, the check always answers false and KeepMockAnnotationCheck, which refers
            // to that class, is never used.
            MockKExtension.class.getClassLoader()
                .loadClass("io.mockk.junit5.MockKExtension$KeepMocks");
            return new KeepMockAnnotationCheck();
        } catch (ClassNotFoundException ex) {
            return (c, m) -> false;
        }
    }


    @Override
    public FastUnit makeTest(Class<?> clazz, Method method, final List<Method> befores, final List<Method> afters) {
        boolean keepMocks = this.alwaysKeepMocks || this.keepMocksCheck.apply(clazz, method);
        return new MockkFastUnit(this.operations, keepMocks, clazz, method, befores, afters,
            new Description(method.getName(), clazz));
    }

    @Override
    public boolean supportsBeforeAlls() {
        return false;
    }

    private static boolean checkKeepMocksSystemProperty() {
        // Only the text true, in any letter case, enables keeping; an unset property defaults to
        // false.
        return System.getProperty("mockk.junit.extension.keepmocks", "false").equalsIgnoreCase("true");
    }

}
