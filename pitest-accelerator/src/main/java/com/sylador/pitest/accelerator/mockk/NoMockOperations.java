/*
 * An unmock-all step that does nothing, leaving every mock in place.
 */
package com.sylador.pitest.accelerator.mockk;

public class NoMockOperations implements MockkOperations {
    @Override
    public void unmockAll() {
        //noop
    }
}
