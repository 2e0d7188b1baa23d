/*
 * Checks uppercasing, the NONE fallback for null and the appended exclamation mark.
 */
package com.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LabelsTest {
    @Test
    fun labels() {
        assertEquals("BOB", label("bob"))
        assertEquals("NONE", label(null))
        assertEquals("HI!", shout("hi"))
    }
}
