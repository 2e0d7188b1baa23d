/*
 * Drives FastTestPluginFactory end to end: units builds a test-unit finder from an empty group
 * config and finds the units of one nested fixture class, and run executes each unit into a shared
 * result list. Each nested static class is a fixture shaped for one case: plain tests, @BeforeAll
 * grouping, a failing Mockito test, a Mockito extension inherited from a base, a missing
 * no-argument constructor, and a class with only a repeated test, which the finder is expected to
 * skip.
 */
package com.sylador.pitest.accelerator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.opentest4j.AssertionFailedError;
import org.pitest.testapi.TestGroupConfig;
import org.pitest.testapi.TestResult;
import org.pitest.testapi.TestUnit;
import org.pitest.testapi.TestUnitState;
import org.pitest.testapi.execute.containers.ConcreteResultCollector;

class FastTestPluginFactoryTest {

    @Test
    void runsEachTestOfAPlainClassAsAUnit() {
        List<TestResult> results = run(units(Plain.class));
        // Two @Test methods give two results, and none has a throwable.
        assertThat(results).hasSize(2).allMatch(r -> r.getThrowable() == null);
    }

    @Test
    void groupsTestsOfAClassWithBeforeAll() {
        List<TestUnit> units = units(WithBeforeAll.class);
        // The four tests yield exactly two units, named grouped_tests1 and grouped_tests2.
        assertThat(units).extracting(u -> u.getDescription().getName())
            .containsExactly("grouped_tests1", "grouped_tests2");
        // a() asserts setUps > 0, so a pass shows that @BeforeAll ran before the grouped tests.
        assertThat(run(units)).allMatch(r -> r.getThrowable() == null);
    }

    @Test
    void reportsTheFailureOfAMockitoTestRatherThanItsUnusedStubbing() {
        List<TestResult> results = run(units(FailingMockito.class));
        // The unused stubbing in fails() must not replace the test's own AssertionFailedError as
        // the reported throwable.
        assertThat(results).singleElement()
            .extracting(TestResult::getThrowable).isInstanceOf(AssertionFailedError.class);
    }

    @Test
    void initialisesMocksOfAClassThatInheritsTheMockitoExtension() {
        assertThat(run(units(InheritsMockito.class))).singleElement()
            .extracting(TestResult::getThrowable).isNull();
    }

    @Test
    void reportsAFailureThatInvokeDidNotWrap() {
        List<TestResult> results = run(units(NoDefaultConstructor.class));
        // No no-argument constructor exists, so the test expects the NoSuchMethodException itself
        // rather than a wrapper.
        assertThat(results).singleElement()
            .extracting(TestResult::getThrowable).isInstanceOf(NoSuchMethodException.class);
    }

    @Test
    void leavesClassesItCannotRunToOtherPlugins() {
        // A class whose only test is a @RepeatedTest yields no units.
        assertThat(units(Repeated.class)).isEmpty();
    }

    private static List<TestUnit> units(Class<?> clazz) {
        return new FastTestPluginFactory()
            .createTestFrameworkConfiguration(new TestGroupConfig(), null, Collections.emptyList(), Collections.emptyList())
            .testUnitFinder()
            .findTestUnits(clazz, null);
    }

    private static List<TestResult> run(List<TestUnit> units) {
        List<TestResult> results = new ArrayList<>();
        units.forEach(u -> u.execute(new ConcreteResultCollector(results)));
        // Start notifications are recorded as STARTED results, and dropping them leaves one
        // outcome per test for the size checks.
        results.removeIf(r -> r.getState() == TestUnitState.STARTED);
        return results;
    }

    static class Plain {
        @Test
        void one() {
        }

        @Test
        void two() {
        }
    }

    static class WithBeforeAll {
        static int setUps;

        @BeforeAll
        static void setUp() {
            // Shared static counter that a() reads to tell whether setup ran.
            setUps++;
        }

        @Test void a() { Assertions.assertTrue(setUps > 0); }
        @Test void b() { }
        @Test void c() { }
        @Test void d() { }
    }

    @ExtendWith(MockitoExtension.class)
    static class FailingMockito {
        @Mock
        List<String> list;

        @Test
        void fails() {
            when(list.get(0)).thenReturn("a");
            Assertions.fail("the test's own failure");
        }
    }

    @ExtendWith(MockitoExtension.class)
    abstract static class MockitoBase {
        @Mock
        List<String> list;
    }

    static class InheritsMockito extends MockitoBase {
        @Test
        void usesTheMock() {
            // Non-null only if the MockitoExtension declared on the abstract base was applied to
            // the subclass.
            Assertions.assertNotNull(list);
        }
    }

    static class NoDefaultConstructor {
        NoDefaultConstructor(String unused) {
        }

        @Test
        void test() {
        }
    }

    static class Repeated {
        @RepeatedTest(2)
        void test() {
        }
    }
}
