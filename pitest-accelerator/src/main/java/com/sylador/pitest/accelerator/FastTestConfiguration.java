/*
 * Supplies the accelerator's test framework configuration. It turns the included test method names
 * into a name filter once, at construction. Each testUnitFinder call then builds a finder from
 * that filter, the group config and a MockK helper chosen by probing the classpath. No suites are
 * reported and the environment check always passes.
 */
package com.sylador.pitest.accelerator;

import com.sylador.pitest.accelerator.mockk.InternalDslMockOperations;
import com.sylador.pitest.accelerator.mockk.MockkOperations;
import com.sylador.pitest.accelerator.mockk.NoMockOperations;
import com.sylador.pitest.annotations.DoNotMutate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.pitest.help.PitHelpError;
import org.pitest.testapi.Configuration;
import org.pitest.testapi.TestGroupConfig;
import org.pitest.testapi.TestSuiteFinder;
import org.pitest.testapi.TestUnitFinder;

@DoNotMutate
public class FastTestConfiguration implements Configuration {

    private final TestGroupConfig groupConfig;
    private final Predicate<String> includedMethods;

    public FastTestConfiguration(Collection<String> includedTestMethods, TestGroupConfig groupConfig) {
        this.includedMethods = methodFilter(includedTestMethods);
        this.groupConfig = groupConfig;
    }

    @Override
    public int priority() {
        return 0;
    }

    @Override
    public TestUnitFinder testUnitFinder() {
        return new FastTestUnitFinder(includedMethods, groupConfig, checkMockCompatibility());
    }

    /**
     * Since we have no suites do not define any
     */
    @Override
    public TestSuiteFinder testSuiteFinder() {
        return clazz -> Collections.emptyList();
    }

    @Override
    public Optional<PitHelpError> verifyEnvironment() {
        return Optional.empty();
    }

    /**
     * An empty collection means no filter, so every method name passes. Otherwise the names are
     * copied into a set, so duplicates collapse and later changes to the passed collection do not
     * change the filter.
     */
    private Predicate<String> methodFilter(Collection<String> includedTestMethods) {
        if (includedTestMethods.isEmpty()) {
            return m -> true;
        } else {
            Set<String> methods = new HashSet<>(includedTestMethods);
            return m -> methods.contains(m);
        }
    }

    /**
     * Runs again on every testUnitFinder call. InternalDslMockOperations is used only when
     * io.mockk.MockKDsl loads and has a public no-argument internalUnmockkAll method. A missing
     * class or a missing method falls back to NoMockOperations.
     */
    private MockkOperations checkMockCompatibility() {
        try {
            Class<?> mockDsl = Class.forName("io.mockk.MockKDsl");
            mockDsl.getMethod("internalUnmockkAll");
            return new InternalDslMockOperations();
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return new NoMockOperations();
        }
    }

}
