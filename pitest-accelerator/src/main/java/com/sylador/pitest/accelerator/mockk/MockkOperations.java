/*
 * Abstracts MockK's unmock-all step so cleanup can be swapped out.
 */
package com.sylador.pitest.accelerator.mockk;

public interface MockkOperations {
    void unmockAll();
}
