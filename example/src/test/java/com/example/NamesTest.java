/*
 * Checks that initials takes each name's first letter and adds dots.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NamesTest {

    @Test
    void joinsInitials() {
        assertEquals("A.L.", new Names().initials("Ada", "Lovelace"));
    }
}
