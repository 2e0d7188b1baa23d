/*
 * Tests that DescriptionImprover rewrites the descriptions of mutants found in sample classes.
 * Each test reads a sample class's bytes, parses them into a ClassTree and passes that to begin.
 * It then has a GregorMutater with the default mutators find that class's mutations, runs them
 * through intercept, and asserts on the resulting description strings. The cases cover ordinal
 * lambda labels ("1st lambda in foo") across multiple, overloaded, nested and enum lambdas,
 * methods merely named like lambdas, bridge methods, and shortening of the mutated class's own
 * name in descriptions.
 */
package com.sylador.pitest.descriptions;

import static com.sylador.pitest.Util.notUsed;
import static org.assertj.core.api.Assertions.assertThat;

import com.example.descriptions.EnumWithLambdas;
import com.example.descriptions.HasBridgingMethods;
import com.example.descriptions.HasMethodsMasqueradingAsLambdas;
import com.example.descriptions.LambdaInLambda;
import com.example.descriptions.LambdaInOverriddenMethods;
import com.example.descriptions.MultipleLambdas;
import com.example.descriptions.MutableLogicInLambda;
import com.example.descriptions.SimpleLambda;
import com.example.descriptions.SimpleMethodCalls;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassByteArraySource;
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ClassPathByteArraySource;
import org.pitest.classpath.ClassloaderByteArraySource;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.gregor.GregorMutater;
import org.pitest.mutationtest.engine.gregor.config.Mutator;

class DescriptionImproverTest {

    /**
     * Reads class bytes through the context class loader, so the sample classes must be on the
     * test classpath.
     */
    private final ClassByteArraySource source = ClassloaderByteArraySource.fromContext();

    DescriptionImprover underTest = new DescriptionImprover();

    @Test
    void runsEarlyInInterceptChain() {
        // The interceptor must be classified as cosmetic, since it only alters descriptions.
        assertThat(underTest.type()).isEqualTo(InterceptorType.MODIFY_COSMETIC);
    }

    @Test
    void uses1stWhenOneLambdaInMethod() {
       List<String> actual = makeMutantDescriptions(SimpleLambda.class);

       // A sample class yields many mutants, so the assertions only require that at least one
       // description carries the expected label.
       assertThat(actual).anyMatch(s -> s.contains("for 1st lambda in addOne"));
    }

    @Test
    void uses2ndWhenTwoLambdasInMethod() {
        List<String> actual = makeMutantDescriptions(MultipleLambdas.class);

        assertThat(actual).anyMatch(s -> s.contains("for 1st lambda in foo"));
        assertThat(actual).anyMatch(s -> s.contains("for 2nd lambda in foo"));

        assertThat(actual).anyMatch(s -> s.contains("for 1st lambda in bar"));
        assertThat(actual).anyMatch(s -> s.contains("for 2nd lambda in bar"));
    }

    @Test
    void uses3rdWhenThreeLambdasInMethod() {
        // Uses the same sample class as the previous test but checks a third method, where the
        // ordinal must reach "3rd".
        List<String> actual = makeMutantDescriptions(MultipleLambdas.class);

        assertThat(actual).anyMatch(s -> s.contains("for 3rd lambda in hasThreeLambdas"));
    }

    @Test
    void givesCorrectNumbersWhenLambdasInOverloadedMethods() {
        List<String> actual = makeMutantDescriptions(LambdaInOverriddenMethods.class);

        // Ruling out "3rd" caps the numbering in foo at two lambdas, even though foo is
        // overloaded.
        assertThat(actual).noneMatch(s -> s.contains("for 3rd lambda in foo"));
        assertThat(actual).anyMatch(s -> s.contains("for 1st lambda in foo"));
        assertThat(actual).anyMatch(s -> s.contains("for 2nd lambda in foo"));
    }

    @Test
    void handlesLambdasInLambdas() {
        List<String> actual = makeMutantDescriptions(LambdaInLambda.class);

        // The nested cases expect the ordinal to match the nesting depth: 2nd for one level of
        // nesting, 3rd for two, 4th for three.
        assertThat(actual).anyMatch(s -> s.contains("for 2nd lambda in hasLambdaInLambda"));
    }

    @Test
    void handlesLambdasInLambdasInLambdas() {
        List<String> actual = makeMutantDescriptions(LambdaInLambda.class);

        assertThat(actual).anyMatch(s -> s.contains("for 3rd lambda in hasLambdaInLambdaInLambda"));
    }

    @Test
    void handlesLambdasInLambdasInLambdasInLambdas() {
        List<String> actual = makeMutantDescriptions(LambdaInLambda.class);

        assertThat(actual).anyMatch(s -> s.contains("for 4th lambda in hasLambdaInLambdaInLambdaInLambda"));
    }

    @Test
    void notConfusedByMaliciouslyNamedMethods() {
        List<String> actual = makeMutantDescriptions(HasMethodsMasqueradingAsLambdas.class);

        // A method whose name only looks like a compiler lambda name must keep that raw name
        // rather than be given an ordinal label.
        assertThat(actual).anyMatch(s -> s.contains("lambda$aMethod$100"));
    }

    @Test
    void handlesLambdasInEnums() {
        List<String> actual = makeMutantDescriptions(EnumWithLambdas.class);

        assertThat(actual).anyMatch(s -> s.contains("for 1st lambda in foo"));
        assertThat(actual).anyMatch(s -> s.contains("for 2nd lambda in foo"));
    }

    @Test
    void handlesBridgingMethods() {
        List<String> actual = makeMutantDescriptions(HasBridgingMethods.class);

        // Bridge methods must not produce any description that mentions a lambda.
        assertThat(actual).noneMatch(s -> s.contains("lambda"));
    }

    @Test
    void makesDescriptionsOfOwnClassMethodsLessVerbose() {
        List<String> actual = makeMutantDescriptions(SimpleMethodCalls.class);

        // Only the mutated class's own internal name is removed; references to other classes keep
        // their full names.
        assertThat(actual).noneMatch(s -> s.contains("com/example/descriptions/SimpleMethodCalls"));
        assertThat(actual).anyMatch(s -> s.contains("com/example/descriptions/AnotherClass"));
    }

    @Test
    void addsContextToDescriptionsWhenMutationIsInLambda() {
        List<String> actual = makeMutantDescriptions(MutableLogicInLambda.class);

        // Checks a whole phrase, so the mutator's own wording and the appended lambda context must
        // both appear, in that order.
        assertThat(actual).anyMatch(s -> s.contains("Replaced integer addition with subtraction in 1st lambda in mathMutatable"));
    }

    private List<String> makeMutantDescriptions(Class<?> toMutate) {
        return filterWithTestee(toMutate).stream()
                .map(m -> m.getDescription())
                .collect(Collectors.toList());
    }

    /**
     * Runs the full interceptor cycle on one class and returns its mutations as they leave
     * intercept.
     */
    private Collection<MutationDetails> filterWithTestee(Class<?> toMutate) {
        ClassTree clazz = ClassTree.fromBytes(bytesFor(toMutate));

        // begin has to come before intercept so that the interceptor knows the class the mutations
        // belong to.
        underTest.begin(clazz);

        return underTest.intercept(mutationsFor(clazz), notUsed());
    }

    private List<MutationDetails> mutationsFor(ClassTree clazz) {
        return mutationsFor(clazz.name());
    }

    byte[] bytesFor(Class<?> clazz) {
        // The Optional get throws if the class bytes cannot be found, failing the test before any
        // mutation is made.
        return source.getBytes(clazz.getName())
                .get();
    }

    List<MutationDetails> mutationsFor(ClassName clazz) {
        // The filter accepts every method, so mutations are sought throughout the class with the
        // default mutator set.
        GregorMutater engine = new GregorMutater(new ClassPathByteArraySource(),
                i -> true,
                Mutator.newDefaults());

        return engine.findMutations(clazz);
    }
}
