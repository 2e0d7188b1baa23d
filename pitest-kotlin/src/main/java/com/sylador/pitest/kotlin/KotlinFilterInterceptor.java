/*
 * Runs as a pitest filter stage. initialise reads the source map of every code class and indexes
 * the relocations by destination class. For each class, begin builds a combined removal predicate
 * and a modification chain from shared arguments, intercept applies both, and end drops them.
 * initialise must run before intercept, which throws otherwise.
 */
package com.sylador.pitest.kotlin;

import com.sylador.pitest.kotlin.inlining.smap.ClassInspector;
import com.sylador.pitest.kotlin.inlining.smap.JSR045SMapParser;
import com.sylador.pitest.kotlin.inlining.smap.Relocation;
import com.sylador.pitest.kotlin.inlining.smap.SMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.CodeSource;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Pitest filter interceptor that removes mutants matched by any filter, then passes the rest
 * through the configured modifications. It acts only on Kotlin classes. Per-class state is set in
 * begin and cleared in end, so an instance handles one class at a time.
 * Removes and rewrites mutants in Kotlin classes only. Classes without Kotlin metadata pass
 * through untouched.
 */
public class KotlinFilterInterceptor implements MutationInterceptor {

    private final Predicate<ClassName> licenceFilter;
    private final TestIdentifier testId;
    private final List<KotlinFilter> filters;
    private final Predicate<ClassName> target;
    private final List<KotlinModification> modifications;
    private final InterceptorParameters params;
    private final boolean calculateInlining;

    /**
     * Built in initialise and read by findInlinedMethods for every class; it stays null until
     * initialise runs, which errorIfNotInitialised relies on.
     */
    private Map<ClassName, List<Relocation>> inlinedLines;

    private ClassTree currentClass;
    /**
     * When false, begin builds neither mutantFilter nor modification, so intercept must check this
     * flag before touching them.
     */
    private boolean isKotlinClass;
    private Predicate<MutationDetails> mutantFilter;
    private Function<Stream<MutationDetails>, Stream<MutationDetails>> modification;

    public KotlinFilterInterceptor(Predicate<ClassName> licenceFilter,
                                   TestIdentifier testId,
                                   List<KotlinFilter> filters,
                                   List<KotlinModification> modifications,
                                   InterceptorParameters params,
                                   boolean calculateInlining) {
        this.licenceFilter = licenceFilter;
        this.testId = testId;
        this.filters = filters;
        this.modifications = modifications;
        this.params = params;
        this.target = makeTargetFilter(params);
        this.calculateInlining = calculateInlining;
    }

    @Override
    public InterceptorType type() {
        return InterceptorType.FILTER;
    }

    // keeps only relocations that move code into another class or remap its lines, grouped by destination class
    @Override
    public void initialise(CodeSource code) {
        // groupingBy keys each list by destination class, so findInlinedMethods can fetch a
        // class's incoming relocations directly; a class with none has no key.
        this.inlinedLines = code.codeTrees()
                .flatMap(this::toInlinedLines)
                .filter(r -> !r.from().equals(r.to()) || r.remapsLines())
                .collect(Collectors.groupingBy(Relocation::to));
    }

    private Stream<Relocation> toInlinedLines(ClassTree classTree) {
        // Classes without a SourceDebugExtension attribute contribute no relocations.
        if (classTree.rawNode().sourceDebug == null) {
            return Stream.empty();
        }

        // The SMAP is parsed against this class's name, and only relocations landing in a target
        // class are kept, so inlining into non-target classes is never indexed.
        return JSR045SMapParser.parse(classTree.rawNode().sourceDebug).asRelocations(classTree.name())
                .stream()
                .filter(r -> target.test(r.to()));
    }

    @Override
    public void begin(ClassTree clazz) {
        this.currentClass = clazz;
        // Kotlin classes are recognised by the kotlin.Metadata annotation the Kotlin compiler
        // emits; any class without it is left unfiltered.
        this.isKotlinClass = clazz.annotations().stream()
                .anyMatch(annotationNode -> annotationNode.desc.equals("Lkotlin/Metadata;"));
        if (isKotlinClass) {
            // Filter and modification share one arguments object, so the SMAP is parsed and
            // inlined methods are found only once per class.
            KotlinFilterArguments args = makeArgs(currentClass);
            this.mutantFilter = makeFilter(args);
            this.modification = makeModification(args, currentClass);
        }
    }

    @Override
    public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations, Mutater m) {
        // Checked first, so a pitest run that never called initialise fails here with a version
        // hint.
        errorIfNotInitialised();
        if (!isKotlinClass) {
            return mutations;
        }
        // A Kotlin class rejected by the licence predicate aborts interception with an exception,
        // even when the mutant list is empty.
        if (!licenceFilter.test(currentClass.name())) {
            throw new IllegalStateException("Kotlin plugin not licenced for package " + currentClass.name().getPackage());
        }
        // Removal comes before modification: the negated predicate drops mutants matching any
        // filter, only survivors reach the modification chain, and the result is collected into a
        // new list.
        return modification.apply(mutations.stream().filter(mutantFilter.negate())).collect(Collectors.toList());

    }

    private Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        // Starting from an always-false predicate and OR-ing each filter removes a mutant if any
        // filter matches; filters A and B give m -> false || A(m) || B(m), and with no filters
        // nothing is removed.
        return filters
                .stream()
                .map(f -> DebugWrapper.make(f.makeFilter(args), f))
                .reduce(m -> false, (a, b) -> a.or(b));
    }

    private Function<Stream<MutationDetails>, Stream<MutationDetails>> makeModification(KotlinFilterArguments args, ClassTree currentClass) {
        // Each modification builds its function from this class's arguments, and
        // CompoundModification applies them in list order.
        return new CompoundModification(modifications.stream().map(m -> m.makeModification(args)).collect(Collectors.toList()));
    }

    private KotlinFilterArguments makeArgs(ClassTree currentClass) {
        SMap smap;
        // A class without SMAP data gets a null smap, which KotlinFilterArguments turns into an
        // empty Optional for filters.
        if (currentClass.rawNode().sourceDebug != null) {
            smap = JSR045SMapParser.parse(currentClass.rawNode().sourceDebug);
        } else {
            smap = null;
        }
        Set<Location> inlinedMethods = findInlinedMethods(currentClass);
        return new KotlinFilterArguments(currentClass, smap, inlinedMethods, params, testId, target);
    }

    @Override
    public void end() {
        // isKotlinClass is not reset here, because begin reassigns it on every call before the
        // next intercept.
        this.currentClass = null;
        this.mutantFilter = null;
        this.modification = null;
    }

    private Set<Location> findInlinedMethods(ClassTree clazz) {
        // With inlining calculation disabled, the relocation index is not consulted and every
        // class reports no inlined methods.
        if (!calculateInlining) {
            return Collections.emptySet();
        }
        ClassInspector inspector = new ClassInspector(clazz);
        // Each relocation into this class becomes the methods ClassInspector reports for it, minus
        // proxies, and the set merges methods reached by several relocations.
        return inlinedLines.getOrDefault(clazz.name(), Collections.emptyList())
                .stream()
                .flatMap(relocation -> excludeProxies(inspector.methodForLine(relocation)).stream())
                .map(MethodTree::asLocation)
                .collect(Collectors.toSet());
    }

    // lines that map onto synthetic lambda methods are not treated as inlined
    private Collection<MethodTree> excludeProxies(List<MethodTree> methodForLine) {
        // If any candidate is a synthetic $lambda method, the whole candidate list for that
        // relocation is discarded, not only the lambda.
        if (methodForLine.stream().anyMatch(m -> m.isSynthetic() && m.rawNode().name.contains("$lambda"))) {
            return Collections.emptyList();
        }
        return methodForLine;
    }

    private static Predicate<ClassName> makeTargetFilter(InterceptorParameters params) {
        // ClassName is converted with asJavaName, the string form the target-class filter tests.
        Predicate<String> filter = params.data().getTargetClassesFilter();
        return c -> filter.test(c.asJavaName());
    }

    private void errorIfNotInitialised() {
        // Only initialise assigns inlinedLines, so a null value means the running pitest never
        // called it.
        if (inlinedLines == null) {
            throw new RuntimeException("The kotlin plugin requires a minimum pitest version of 1.11.0 (later version recommended");
        }
    }

}
