/*
 * Checks the name and VIP rules and the label, margin and floor helpers on simple inputs.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RulesTest {

    private final Rules rules = new Rules();

    @Test
    void checksNamesAndVips() {
        // The name has 21 characters, which is over the limit of 10.
        assertFalse(rules.validName("averyveryverylongname"));
        assertTrue(rules.vip("root"));
    }

    @Test
    void computes() {
        assertEquals("Ada Lovelace", rules.label("Ada", "Lovelace"));
        assertEquals(3, rules.margin(5, 2));
        // 3 is below the floor 5, so the floor is returned.
        assertEquals(5, rules.atLeast(3, 5));
    }
}
