/*
 * Wraps a test so the instance's MockK annotations are initialised before it runs, and all mocks
 * are cleared afterwards unless the test was marked to keep them.
 */
package com.sylador.pitest.accelerator.mockk;

import com.sylador.pitest.accelerator.FastUnit;

import io.mockk.MockKAnnotations;

import java.lang.reflect.Method;
import java.util.List;

import org.pitest.testapi.Description;

public class MockkFastUnit extends FastUnit {

    private final MockkOperations operations;
    private final boolean keepMocks;

    public MockkFastUnit(
        MockkOperations operations,
        boolean keepMocks,
        Class<?> clazz,
        Method method,
        final List<Method> befores,
        final List<Method> afters,
        Description desc
    ) {
        super(clazz, method, befores, afters, desc);
        this.operations = operations;
        this.keepMocks = keepMocks;
    }


    @Override
    public void pre(final Object instance) {
        // The instance is passed in an explicit one-element array, and all three boolean options
        // are set to false.
        MockKAnnotations.INSTANCE.init(new Object[]{instance}, false, false, false);
    }

    @Override
    public void post(Object instance) {
        // Cleanup goes through the injected operations, so with NoMockOperations nothing is undone
        // even here.
        if (!this.keepMocks) {
            this.operations.unmockAll();
        }
    }

}
