/*
 * Runs the Kotlin interceptor factories against compiled test subjects and checks, by name, which
 * mutants each one removes. Names take the form method:line:mutator, as formatted by
 * Mutants.names. The KOTLIN factory is built through licensed, which stubs the licence check; the
 * no-licence test builds it directly.
 */
package com.sylador.pitest.kotlin;

import static com.sylador.pitest.kotlin.Mutants.licensed;
import static com.sylador.pitest.kotlin.Mutants.params;
import static com.sylador.pitest.kotlin.Mutants.removed;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.pitest.plugin.FeatureSetting;
import org.pitest.plugin.ToggleStatus;

class KotlinFilterInterceptorFactoryTest {

    @Test
    void removesJunkMutantsAndInlinedCopiesOfLongFunctions() {
        KotlinFilterInterceptorFactory factory = new KotlinFilterInterceptorFactory();
        // Mutants in the sealed when's generated code must be removed, while the
        // negated-conditional mutant on the branch line stays.
        assertThat(removed(licensed(factory, null), "SealedWhenKt"))
                .contains("sides:7:ConstructorCallMutator", "sides:9:NegateConditionalsMutator")
                .doesNotContain("sides:8:NegateConditionalsMutator");
        assertThat(removed(licensed(factory, null), "InlineKt")).doesNotContain("four:9:MathMutator");
        // With maxMethodSize 3, the inlined function counts as long, so its copy's MathMutator
        // mutant in four is removed; under the default setting it is kept.
        FeatureSetting small = new FeatureSetting("KOTLIN", ToggleStatus.ACTIVATE, Map.of("maxMethodSize", List.of("3")));
        assertThat(removed(licensed(factory, small), "InlineKt")).contains("four:9:MathMutator");
    }

    @Test
    void refusesToRunWithoutLicence() {
        // Without licensed, the real licence lookup runs, and the test expects it to fail with
        // this message.
        assertThatThrownBy(() -> new KotlinFilterInterceptorFactory().createInterceptor(params(null)))
                .hasMessageContaining("No licence found");
    }

    @Test
    void noNullsRemovesEveryNullCheck() {
        assertThat(removed(new NoNullsFactory().createInterceptor(params(null)), "NullChecksKt"))
                .hasSize(11).contains("orNone:0:VoidMethodCallMutator", "firstOrNone:8:NegateConditionalsMutator");
    }

    @Test
    void extraRemovesNullChecksOfListElements() {
        assertThat(removed(new AdditionalFiltersFactory().createInterceptor(params(null)), "NullChecksKt"))
                .containsOnly("firstOrNone:9:RemoveConditionalMutator_EQUAL_IF",
                        "firstOrNone:9:RemoveConditionalMutator_EQUAL_ELSE", "firstOrNone:9:NegateConditionalsMutator");
    }
}
