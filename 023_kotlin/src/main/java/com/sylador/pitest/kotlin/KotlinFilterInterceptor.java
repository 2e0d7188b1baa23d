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
import org.pitest.classinfo.ClassName;
import org.pitest.classpath.CodeSource;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

/**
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
  private Map<ClassName, List<Relocation>> inlinedLines;
  private ClassTree currentClass;
  private boolean isKotlinClass;
  private Predicate<MutationDetails> mutantFilter;
  private Function<Stream<MutationDetails>, Stream<MutationDetails>> modification;

  public KotlinFilterInterceptor(Predicate<ClassName> licenceFilter, TestIdentifier testId,
                                 List<KotlinFilter> filters, List<KotlinModification> modifications, InterceptorParameters params) {
    this.licenceFilter = licenceFilter;
    this.testId = testId;
    this.filters = filters;
    this.modifications = modifications;
    this.params = params;
    this.target = makeTargetFilter(params);
  }

  @Override
  public InterceptorType type() {
    return InterceptorType.FILTER;
  }

  @Override
  public void initialise(CodeSource code) {
    // Built once for the whole code base, keyed by each relocation's to() class. A relocation is
    // kept only when it crosses classes or remaps lines; a class mapping its own lines onto
    // themselves adds nothing.
    inlinedLines = (Map<ClassName, List<Relocation>>) code.codeTrees()
        .flatMap(this::toInlinedLines)
        .filter(r -> !(r.from().equals(r.to())) || r.remapsLines())
        .collect(Collectors.groupingBy(Relocation::to));
  }

  private Stream<Relocation> toInlinedLines(ClassTree classTree) {
    // Classes without a SourceDebugExtension have no smap and contribute no relocations.
    if (classTree.rawNode().sourceDebug == null) {
      return Stream.empty();
    }

    // Only relocations whose to() class is a mutation target are kept.
    return JSR045SMapParser.parse(classTree.rawNode().sourceDebug)
        .asRelocations(classTree.name()).stream()
        .filter(r -> this.target.test(r.to()));
  }

  @Override
  public void begin(ClassTree clazz) {
    currentClass = clazz;
    // A class counts as Kotlin only if it has the kotlin.Metadata annotation.
    isKotlinClass = clazz.annotations().stream()
        .anyMatch(annotationNode-> annotationNode.desc.equals("Lkotlin/Metadata;"));
    // For other classes the filter and modification are not rebuilt. Intercept returns before it
    // uses them.
    if (isKotlinClass) {
      KotlinFilterArguments args = makeArgs(currentClass);
      mutantFilter = makeFilter(args);
      modification = makeModification(args, currentClass);
    }
  }

  @Override
  public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations, Mutater m) {
    // inlinedLines is set only by initialise, so null here means initialise was never called.
    errorIfNotInitialised();
    if (!isKotlinClass) {
      return mutations;
    }

    // The licence is checked only for Kotlin classes, and an unlicensed package aborts the run
    // instead of skipping the class.
    if (!licenceFilter.test(currentClass.name())) {
      throw new IllegalStateException("Kotlin plugin not licenced for package "+currentClass.name().getPackage());
    }

    // Filtering runs first, so modifications only see mutants that survived every filter.
    return modification.apply(mutations.stream()
        .filter(mutantFilter.negate()))
        .collect(Collectors.toList());
  }

  private Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
    // The filters are ORed, so a mutant is removed if any single filter matches. The m -> false
    // seed makes an empty filter list remove nothing.
    return filters.stream()
        .map(f -> DebugWrapper.make(f.makeFilter(args), f))
        .reduce(m->false, (a, b) -> a.or(b));
  }

  private Function<Stream<MutationDetails>, Stream<MutationDetails>> makeModification(KotlinFilterArguments args, ClassTree currentClass) {
    return new CompoundModification(modifications.stream()
        .map(m -> m.makeModification(args))
        .collect(Collectors.toList()));
  }

  private KotlinFilterArguments makeArgs(ClassTree currentClass) {
    SMap smap;
    if (currentClass.rawNode().sourceDebug != null) {
      smap = JSR045SMapParser.parse(currentClass.rawNode().sourceDebug);
    } else {
      smap = null;
    }
    Set<Location> inlinedMethods = findInlinedMethods(currentClass);
    return new KotlinFilterArguments(currentClass,smap, inlinedMethods, params,  testId, target);
  }

  @Override
  public void end() {
    currentClass = null;
    mutantFilter = null;
    modification = null;
  }

  /**
   * Maps each line of this class that is inlined elsewhere to the method containing it. Lines that
   * fall in no method are dropped.
   */
  private Set<Location> findInlinedMethods(ClassTree clazz) {
    ClassInspector inspector = new ClassInspector(clazz);
    return this.inlinedLines.getOrDefault(clazz.name(), Collections.emptyList())
        .stream()
        .flatMap(line -> inspector.methodForLine(line).stream())
        .map(m -> m.asLocation())
        .collect(Collectors.toSet());
  }

  private static Predicate<ClassName> makeTargetFilter(InterceptorParameters params) {
    // Adapts the string-based target-class filter to ClassName by testing the Java-style name.
    Predicate<String> filter = params.data().getTargetClassesFilter();
    return c -> filter.test(c.asJavaName());

  }

  private void errorIfNotInitialised() {
    if (inlinedLines == null) {
      throw new RuntimeException("The kotlin plugin requires a minimum pitest version of 1.11.0 (later version recommended");
    }
  }

}
