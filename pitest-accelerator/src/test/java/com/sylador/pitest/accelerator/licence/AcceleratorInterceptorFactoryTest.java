/*
 * Tests the licence gate of AcceleratorInterceptorFactory. Without a licence, creating the
 * interceptor fails. With the static licence lookup mocked to return the demo licence, the
 * interceptor accepts a mutant in one package and rejects one in another. params points the report
 * directory and project base at a JUnit temporary directory.
 */
package com.sylador.pitest.accelerator.licence;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;

import com.sylador.pitest.licence.Licence;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationIdentifier;

class AcceleratorInterceptorFactoryTest {

    @TempDir
    Path dir;

    @Test
    void refusesToRunWithoutALicence() {
        // The empty temporary directory supplies no licence, so creation is expected to fail with
        // "No licence found".
        assertThatThrownBy(() -> new AcceleratorInterceptorFactory().createInterceptor(params()))
            .hasMessageContaining("No licence found");
    }

    @Test
    void refusesMutantsOutsideTheLicensedPackages() {
        Licence licence = Licence.demoLicence();
        // The static mock applies only inside this try block, and closing it restores the real
        // lookup.
        try (MockedStatic<Licence> licences = Mockito.mockStatic(Licence.class)) {
            // Stubs the lookup only for the ACCELERATOR product name and accepts any other
            // arguments.
            licences.when(() -> Licence.findAndCheckLicence(any(), any(), any(), any(), eq("ACCELERATOR")))
                .thenReturn(licence);
            MutationInterceptor interceptor = new AcceleratorInterceptorFactory().createInterceptor(params());

            // A com.example mutant is expected to pass under the demo licence, so this call must
            // not throw.
            interceptor.intercept(List.of(mutant("com.example.Foo")), null);
            assertThatThrownBy(() -> interceptor.intercept(List.of(mutant("org.other.Foo")), null))
                .hasMessageContaining("not licenced for package org.other");
        }
    }

    private InterceptorParameters params() {
        ReportOptions data = new ReportOptions();
        data.setReportDir(dir.toString());
        data.setProjectBase(dir);
        // Only the report options are set, and the other parameters are null.
        return new InterceptorParameters(null, data, null, null, null);
    }

    private static MutationDetails mutant(String clazz) {
        Location location = Location.location(ClassName.fromString(clazz), "m", "()V");
        return new MutationDetails(new MutationIdentifier(location, 1, "mutator"), "Foo.java", "desc", 1, 0);
    }
}
