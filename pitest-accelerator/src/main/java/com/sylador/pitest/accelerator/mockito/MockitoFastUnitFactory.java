/*
 * Builds a MockitoFastUnit for each test method. The strictness comes from the class's own
 * MockitoSettings annotation, falling back to strict stubs when there is none.
 */
package com.sylador.pitest.accelerator.mockito;

import com.sylador.pitest.accelerator.FastUnit;
import com.sylador.pitest.accelerator.FastUnitFactory;

import java.lang.reflect.Method;
import java.util.List;

import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.pitest.testapi.Description;

@SuppressWarnings("deprecation")
public class MockitoFastUnitFactory implements FastUnitFactory {

    @Override
    public FastUnit makeTest(Class<?> clazz, Method method, List<Method> befores, List<Method> afters) {
        // getDeclaredAnnotation ignores inherited annotations, so a MockitoSettings placed only on
        // a superclass gets the default here.
        MockitoSettings settings = clazz.getDeclaredAnnotation(MockitoSettings.class);
        Strictness strictness;
        if (settings == null) {
            strictness = Strictness.STRICT_STUBS;
        } else {
            strictness = settings.strictness();
        }
        return new MockitoFastUnit(clazz, method, befores, afters, strictness, new Description(method.getName(), clazz));
    }

}
