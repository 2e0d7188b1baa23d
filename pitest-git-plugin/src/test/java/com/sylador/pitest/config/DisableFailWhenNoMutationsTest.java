/*
 * Checks the feature that the git support provides: it is named "git", is off by default, is
 * internal, and has a description that mentions git. It also checks that updateConfig clears the
 * fail-when-no-mutations flag on ReportOptions.
 */
package com.sylador.pitest.config;

import com.sylador.pitest.codechange.DisableFailWhenNoMutations;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.config.ReportOptions;

import static org.assertj.core.api.Assertions.assertThat;

 class DisableFailWhenNoMutationsTest {

    DisableFailWhenNoMutations underTest = new DisableFailWhenNoMutations();

    @Test
    public void isDisabledByDefault() {
        assertThat(underTest.provides().isOnByDefault()).isFalse();;
    }

    @Test
    public void isInternalFeature() {
        assertThat(underTest.provides().isInternal()).isTrue();;
    }

    @Test
    public void disablesFailWhenNoMutations() {
        ReportOptions data = new ReportOptions();
        // The flag is set to true first, so the assertion shows that updateConfig switched it off
        // and did not just leave a default value in place.
        data.setFailWhenNoMutations(true);

        underTest.updateConfig(null, data);

        assertThat(data.shouldFailWhenNoMutations()).isFalse();
    }


    @Test
    public void isEnabledByGitFeature() {
        assertThat(underTest.provides().name()).isEqualTo("git");
    }

    @Test
    public void descriptionMentionsGit() {
        assertThat(underTest.provides().description()).contains("git");
    }
}
