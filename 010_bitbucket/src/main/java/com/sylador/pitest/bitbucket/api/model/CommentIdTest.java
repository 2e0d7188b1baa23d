package com.sylador.pitest.bitbucket.api.model;

import static nl.jqno.equalsverifier.EqualsVerifier.forClass;
import static org.assertj.core.api.Assertions.assertThat;

import com.sylador.pitest.pr.model.CommentId;

import org.junit.jupiter.api.Test;

class CommentIdTest {

  @Test
  void obeysEqualsHascodeContract() {
    forClass(CommentId.class).verify();
  }

  @Test
  void toStringGivesOnlyIdWhenNoVersion() {
    assertThat(CommentId.unversioned(42L).toString()).isEqualTo("42");
  }

  @Test
  void toStringIncludesVersionWhenPresent() {
    // Version 0 still counts as present, so it appears in parentheses after the id.
    assertThat(CommentId.versioned(101L, 0).toString()).isEqualTo("101 (0)");
  }
}
