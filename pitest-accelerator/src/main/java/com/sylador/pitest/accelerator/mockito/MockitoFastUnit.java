package com.sylador.pitest.accelerator.mockito;

import com.sylador.pitest.accelerator.FastUnit;

import java.lang.reflect.Method;
import java.util.List;

import org.mockito.Mockito;
import org.mockito.MockitoSession;
import org.mockito.quality.Strictness;
import org.pitest.testapi.Description;

@SuppressWarnings("deprecation")
public class MockitoFastUnit extends FastUnit {


    private final Strictness strictness;
    private MockitoSession session;
    private Exception failure;


    public MockitoFastUnit(
        Class<?> clazz,
        Method method,
        final List<Method> befores,
        final List<Method> afters,
        Strictness strictness,
        Description desc) {
        super(clazz, method, befores, afters, desc);
        this.strictness = strictness;
    }

    @Override
    public void pre(final Object instance) {
        // Starts a Mockito session that initialises the instance's annotated mocks under the
        // chosen strictness. Post must finish it, so pre and post are paired for each test run.
        this.session = Mockito.mockitoSession()
            .initMocks(instance)
            .strictness(this.strictness)
            .startMocking();
    }

    @Override
    public void run(final Object instance) throws Exception {
        this.failure = null;
        try {
            super.run(instance);
        } catch (final Exception e) {
            this.failure = e;
            throw e;
        }
    }

    @Override
    public void post(final Object instance) {
        // This relies on pre having run first, because the session is null until then. A failed
        // test is handed on, so Mockito reports it rather than its own stubbing checks.
        this.session.finishMocking(this.failure);
    }

}
