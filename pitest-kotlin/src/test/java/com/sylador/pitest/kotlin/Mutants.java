/*
 * Test helper that mutates a compiled Kotlin subject with every mutator, passes the mutants
 * through an interceptor, and lists the ones it drops. kept follows the interceptor's call order:
 * initialise, begin with the class, intercept, then end. removed subtracts the kept mutants from a
 * fresh full list, relying on MutationDetails equality, and names formats what remains.
 */
package com.sylador.pitest.kotlin;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;

import com.sylador.pitest.licence.Licence;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mockito.MockedStatic;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.classinfo.ClassByteArraySource;
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.ClassloaderByteArraySource;
import org.pitest.classpath.DefaultCodeSource;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.mutationtest.config.ReportOptions;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.gregor.GregorMutater;
import org.pitest.mutationtest.engine.gregor.config.Mutator;
import org.pitest.plugin.FeatureSetting;

/**
 * Mutates a Kotlin test subject (a class of com.example in src/test/kotlin) with every pitest mutator and reports the
 * mutants an interceptor removes, as "method:line:mutator" with the mutator's short name.
 */
class Mutants {

    /**
     * Classes are read through the test's own class loader, so the subjects compiled with the
     * tests are found.
     */
    static final ClassByteArraySource SOURCE = ClassloaderByteArraySource.fromContext();

    static InterceptorParameters params(FeatureSetting setting) {
        ReportOptions data = new ReportOptions();
        data.setReportDir("target");
        data.setTargetClasses(List.of("com.example.*"));
        data.setClassPathElements(List.of("target/test-classes"));
        data.setCodePaths(List.of("*test-classes"));
        return new InterceptorParameters(setting, data, null, SOURCE, null);
    }

    /** The interceptor a factory makes, behind a licence check that finds the given licence. */
    static MutationInterceptor licensed(MutationInterceptorFactory factory, FeatureSetting setting) {
        Licence licence = Licence.demoLicence();
        // The static mock lives only inside the try block, so the licence check must happen during
        // createInterceptor. Any check made later would reach the real method.
        try (MockedStatic<Licence> check = mockStatic(Licence.class)) {
            check.when(() -> Licence.findAndCheckLicence(any(), any(), any(), any(), any())).thenReturn(licence);
            return factory.createInterceptor(params(setting));
        }
    }

    /** An interceptor as the KOTLIN factory builds it, with only the given filters and modifications. */
    static MutationInterceptor with(List<KotlinFilter> filters, List<KotlinModification> modifications) {
        InterceptorParameters params = params(null);
        // The interceptor is built directly rather than through a factory, so no licence check
        // runs.
        return new KotlinFilterInterceptor(c -> true, new ClasspathTestIdentifier(params.data().getMutationClassPaths()),
                filters, modifications, params, true);
    }

    static List<MutationDetails> all(String subject) {
        // Every method is mutated. The package is prefixed here, so callers pass only the class
        // name, such as InlineKt.
        return new GregorMutater(SOURCE, m -> true, Mutator.all()).findMutations(ClassName.fromString("com.example." + subject));
    }

    static List<MutationDetails> kept(MutationInterceptor interceptor, String subject) {
        interceptor.initialise(new DefaultCodeSource(params(null).data().getMutationClassPaths()));
        // get() throws when the subject class is not found by SOURCE.
        interceptor.begin(ClassTree.fromBytes(SOURCE.getBytes("com.example." + subject).get()));
        // The result is copied into a new ArrayList, so the list returned is mutable.
        List<MutationDetails> kept = new ArrayList<>(interceptor.intercept(all(subject), null));
        interceptor.end();
        return kept;
    }

    static List<String> removed(MutationInterceptor interceptor, String subject) {
        // Mutation runs twice, here and again inside kept, so removeAll depends on both runs
        // producing equal MutationDetails. An equal mutant in kept removes every copy of it from
        // this list.
        List<MutationDetails> removed = all(subject);
        removed.removeAll(kept(interceptor, subject));
        return names(removed);
    }

    static List<String> removed(KotlinFilter filter, String subject) {
        return removed(with(List.of(filter), List.of()), subject);
    }

    static List<String> names(List<MutationDetails> mutants) {
        // The short name is the text after the last dot. A name with no dot stays whole, because
        // lastIndexOf returns -1.
        return mutants.stream().map(m -> m.getMethod() + ":" + m.getLineNumber() + ":"
                + m.getMutator().substring(m.getMutator().lastIndexOf('.') + 1)).collect(Collectors.toList());
    }
}
