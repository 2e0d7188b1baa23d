/*
 * Clears every MockK mock through the library's internal unmock-all call.
 */
package com.sylador.pitest.accelerator.mockk;

import io.mockk.MockKDsl;

public class InternalDslMockOperations implements MockkOperations {

    @Override
    public void unmockAll() {
        MockKDsl.INSTANCE.internalUnmockkAll();
    }
}
