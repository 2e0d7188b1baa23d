/*
 * Checks that CommentId obeys the equals/hashCode contract and that toString prints a version in
 * parentheses only when one was given.
 */
package com.sylador.pitest.pr.model;

import nl.jqno.equalsverifier.EqualsVerifier;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

import static com.sylador.pitest.pr.model.CommentId.unversioned;
import static com.sylador.pitest.pr.model.CommentId.versioned;

class CommentIdTest {

    @Test
    void obeysEqualsHashcodeContract() {
        EqualsVerifier.forClass(CommentId.class).verify();
    }

    @Test
    void toStringGivesOnlyIdWhenNoVersion() {
        Assertions.assertThat(unversioned(42L).toString())
                .isEqualTo("42");
    }

    @Test
    void toStringIncludesVersionWhenPresent() {
        // A version of 0 is still printed, so zero counts as present rather than absent.
        Assertions.assertThat(versioned(101L, 0).toString())
                .isEqualTo("101 (0)");
    }
}
