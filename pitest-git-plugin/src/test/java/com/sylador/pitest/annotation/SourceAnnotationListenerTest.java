/*
 * Tests SourceAnnotationListener directly. Each run builds the listener with a class filter, an
 * annotation level, a writer over a byte buffer and a locator that returns file names unchanged,
 * then feeds it runStart, every class result and runEnd, and reads back the bytes as UTF-8. The
 * JSON is checked with JsonPath: array size, file, line, annotation_level, message and title.
 * These show that mutants on the same line of the same method are grouped into one annotation,
 * while different lambdas on one line get one annotation each.
 */
package com.sylador.pitest.annotation;

import static com.sylador.ResultsMother.aClassResult;
import static com.jayway.jsonpath.matchers.JsonPathMatchers.hasJsonPath;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.pitest.classinfo.ClassName;
import org.pitest.coverage.TestInfo;
import org.pitest.mutationtest.ClassMutationResults;
import org.pitest.mutationtest.DetectionStatus;
import org.pitest.mutationtest.LocationMother;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationDetailsMother;
import org.pitest.mutationtest.engine.MutationDetailsMother.MutationDetailsBuilder;

class SourceAnnotationListenerTest {

    /**
     * Read when runForResults builds the listener, so a test that reassigns it must do so before
     * the run; by default every class passes.
     */
    Predicate<ClassName> filter = c -> true;

    @Test
    void generatesValidJsonArrayForSingleResult() {
        String actual = runForResults(aClassResult());
        // hasJsonPath parses the output, so this also requires the whole output to be valid JSON.
        assertThat(actual, hasJsonPath("[*]", hasSize(equalTo(1))));
    }

    @Test
    void generatesValidJsonArrayForMultipleClassResults() {
        // Three class results give three entries in the array.
        String actual = runForResults(aClassResult(), aClassResult(), aClassResult());
        assertThat(actual, hasJsonPath("[*]", hasSize(equalTo(3))));
    }

    @Test
    void reportsFileMutantsAreIn() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail()
                .withFilename("TheMutatedFile.java");

        // This overload takes the status first and then any number of mutants; both mutants here
        // are identical, so they merge into the single entry at index 0.
        String actual = runForResults(AnnotationLevel.INFO, aClassResult(DetectionStatus.SURVIVED, mutant.build(), mutant.build()));
        assertThat(actual, hasJsonPath("[0].file", equalTo("TheMutatedFile.java")));
    }

    @Test
    void reportsNumberOfCoveringTests() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail()
                .withTestsInOrder(Collections.singletonList(aTest()));
        String actual = runForResults(aClassResult(mutant.build(), DetectionStatus.SURVIVED));
        // One covering test yields the count 1 in the message; which test it is does not matter,
        // so aTest uses empty values.
        assertThat(actual, hasJsonPath("[0].message", containsString("(covered by 1 tests ")));
    }

    @Test
    void reportsWhenNoTestsCoverMutant() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail();
        String actual = runForResults(aClassResult(mutant.build(), DetectionStatus.SURVIVED));
        // A mutant with no covering tests gets a different wording instead of a count of 0.
        assertThat(actual, hasJsonPath("[0].message", containsString("(no tests cover this line ")));
    }

    @Test
    void reportsTheLineMutantsAreOn() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail().withLineNumber(10042);

        String actual = runForResults(AnnotationLevel.INFO, aClassResult(DetectionStatus.SURVIVED, mutant.build(), mutant.build()));
        assertThat(actual, hasJsonPath("[0].line", equalTo(10042)));
    }

    @Test
    void escapesSpecialCharactersInDescription() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail()
                .withDescription("I have a \" char");

        String actual = runForResults(aClassResult(mutant.build(), DetectionStatus.SURVIVED));
        // The description holds a double quote; the check can only match after JsonPath parses the
        // output, so the quote must be escaped in the JSON and restored on reading.
        assertThat(actual, hasJsonPath("[0].message", containsString("I have a \" char")));
    }

    @Test
    void descriptionIncludesTheMutatorName() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail()
                .withId(LocationMother.aMutationId().withMutator("com.example.CleverMutator"));

        String actual = runForResults(aClassResult(mutant.build(), DetectionStatus.SURVIVED));
        // Only the simple class name of the mutator, CleverMutator, is expected in the message,
        // shown here after a space.
        assertThat(actual, hasJsonPath("[0].message", containsString(" CleverMutator")));
    }

    @Test
    void outputsGithubFailuresWhenLevelIsError() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail();

        String actual = runForResults(AnnotationLevel.ERROR, aClassResult(mutant.build(), DetectionStatus.SURVIVED));
        // The three level tests together give the mapping ERROR to "failure", WARNING to "warning"
        // and INFO to "notice".
        assertThat(actual, hasJsonPath("[0].annotation_level", equalTo("failure")));
    }

    @Test
    void outputsGithubWarningsWhenLevelIsWarning() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail();

        String actual = runForResults(AnnotationLevel.WARNING, aClassResult(mutant.build(), DetectionStatus.SURVIVED));
        assertThat(actual, hasJsonPath("[0].annotation_level", equalTo("warning")));
    }

    @Test
    void outputsGithubNoticesWhenLevelIsInfo() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail();

        String actual = runForResults(AnnotationLevel.INFO, aClassResult(mutant.build(), DetectionStatus.SURVIVED));
        assertThat(actual, hasJsonPath("[0].annotation_level", equalTo("notice")));
    }

    @Test
    void doesNotReportClassesThatDoNotMathFilter() {
        MutationDetails mutant = MutationDetailsMother.aMutationDetail().build();
        // The filter rejects exactly this mutant's class, so its result is dropped and the output
        // is an empty array.
        filter = c -> !c.equals(mutant.getClassName());

        String actual = runForResults(AnnotationLevel.INFO, aClassResult(mutant, DetectionStatus.SURVIVED));

        assertThat(actual, equalTo("[]"));
    }

    @Test
    void groupsMutationsOnSameLineOfMethodTogether() {
        MutationDetailsBuilder mutant = MutationDetailsMother.aMutationDetail().withLineNumber(101);
        String actual = runForResults(AnnotationLevel.INFO, aClassResult(DetectionStatus.SURVIVED, mutant.build(), mutant.build()));

        assertThat(actual, hasJsonPath("[*]", hasSize(equalTo(1))));
        assertThat(actual, hasJsonPath("[0].title", containsString("2 different changes can be made to line 101")));
    }

    @Test
    void groupsMutationsInDifferentLambdasOnSameLineSeperately() {
        MutationDetailsBuilder inlambda1 = MutationDetailsMother.aMutationDetail().withLineNumber(7).withId(LocationMother.aMutationId().withLocation(LocationMother.aLocation().withMethod("lambda$foo$1")));
        MutationDetailsBuilder inlambda2 = MutationDetailsMother.aMutationDetail().withLineNumber(7).withId(LocationMother.aMutationId().withLocation(LocationMother.aLocation().withMethod("lambda$foo$2")));
        String actual = runForResults(AnnotationLevel.INFO,
                aClassResult(
                        DetectionStatus.SURVIVED,
                        inlambda1.build(),
                        inlambda1.build(),
                        inlambda2.build(),
                        inlambda2.build()));

        assertThat(actual, hasJsonPath("[0].title", containsString("2 different changes can be made to a lambda on line 7")));
        assertThat(actual, hasJsonPath("[1].title", containsString("2 different changes can be made to a lambda on line 7")));
    }

    private String runForResults(ClassMutationResults... results) {
        // ERROR is the default level when a test does not care about it.
        return runForResults(AnnotationLevel.ERROR, results);
    }

    private String runForResults(AnnotationLevel level, ClassMutationResults... results) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Writer out = new OutputStreamWriter(bos);
        // The locator just echoes the file name, so the file field in the JSON equals the mutant's
        // file name.
        SourceAnnotationListener underTest = new SourceAnnotationListener(filter, level, out, echoFileLocator());

        underTest.runStart();
        for (ClassMutationResults result : results) {
            underTest.handleMutationResult(result);
        }
        underTest.runEnd();
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private SourceFileLocator echoFileLocator() {
        // Ignores the class name and returns the file name argument as is.
        return (c, f) -> f;
    }


    private TestInfo aTest() {
        return new TestInfo("", "", 0, Optional.empty(), 0);
    }

}
