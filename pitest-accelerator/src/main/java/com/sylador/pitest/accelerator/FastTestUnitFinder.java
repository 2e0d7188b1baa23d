/*
 * Decides, class by class, whether JUnit Jupiter tests can be run directly by reflection, and if
 * so turns them into test units. findTestUnits rejects a class that is abstract, synthetic or
 * disabled at class level. It also rejects a class when the class, its methods, its direct nested
 * classes or its fields carry annotations outside the supported sets. It then collects the
 * enabled, tag-matching, name-filtered test methods and the lifecycle methods. Every rejection,
 * including a LinkageError during scanning, yields an empty list rather than an error. A factory
 * chosen from the class's ExtendWith annotations builds one unit per test; when BeforeAll or
 * AfterAll methods exist, the units are bundled into groups that run those methods around them.
 */
package com.sylador.pitest.accelerator;

import com.sylador.pitest.accelerator.mockito.MockitoFastUnitFactory;
import com.sylador.pitest.accelerator.mockk.MockkFastUnitFactory;
import com.sylador.pitest.accelerator.mockk.MockkOperations;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Tags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.pitest.functional.FCollection;
import org.pitest.reflection.Reflection;
import org.pitest.testapi.Description;
import org.pitest.testapi.TestGroupConfig;
import org.pitest.testapi.TestUnit;
import org.pitest.testapi.TestUnitExecutionListener;
import org.pitest.testapi.TestUnitFinder;
import org.pitest.util.Log;

/**
 * Turns junit jupiter classes into test units, after checking whether a class
 * uses only annotations that can be handled outside the jupiter engine.
 */
public class FastTestUnitFinder implements TestUnitFinder {

  /**
   * Jupiter annotations, compared by class, that may appear on a test class or its methods. Apart
   * from MockitoSettings and the single-extension ExtendWith forms, any other Jupiter-related
   * annotation rejects the class.
   */
  private static final Set<Class<? extends Annotation>> SUPPORTED_ANNOTATIONS = supportedAnnotationSet();
  /**
   * Field annotations compared by fully qualified name, so they match without loading the Mockito
   * or MockK classes. Any field annotation outside this set rejects the class.
   */
  private static final Set<String> SUPPORTED_FIELD_ANNOTATIONS = supportedFieldAnnotationSet();
  private static final String MOCK = "org.mockito.Mock";
  private static final String SPY = "org.mockito.Spy";
  private static final String CAPTOR = "org.mockito.Captor";
  private static final String INJECT_MOCKS = "org.mockito.InjectMocks";
  private static final String MOCKITO_EXTENSION = "org.mockito.junit.jupiter.MockitoExtension";
  private static final String MOCKITO_SETTINGS = "org.mockito.junit.jupiter.MockitoSettings";

  private static final String MOCKK = "io.mockk.impl.annotations.MockK";
  private static final String RELAXED_MOCKK = "io.mockk.impl.annotations.RelaxedMockK";
  private static final String INJECT_MOCKKS = "io.mockk.impl.annotations.InjectMockKs";
  private static final String SPYK = "io.mockk.impl.annotations.SpyK";
  private static final String MOCKK_EXTENSION = "io.mockk.junit5.MockKExtension";

  private final MockkOperations mockOperations;
  private final Set<String> includedTags;
  private final Set<String> excludedTags;
  /**
   * Tested against the bare method name only.
   */
  private final Predicate<String> includedMethods;

  public FastTestUnitFinder(Predicate<String> includedMethods, TestGroupConfig groupConfig,
                            MockkOperations mockOperations) {
    this.includedMethods = includedMethods;
    // Group names from the config become tag sets. An empty included set means no tag is required.
    this.includedTags = groupConfig.getIncludedGroups().stream().collect(Collectors.toSet());
    this.excludedTags = groupConfig.getExcludedGroups().stream().collect(Collectors.toSet());
    this.mockOperations = mockOperations;
  }

  private static Set<Class<? extends Annotation>> supportedAnnotationSet() {
    Set<Class<? extends Annotation>> annotations = new HashSet<>();
    annotations.add(DisplayName.class);
    annotations.add(Disabled.class);
    annotations.add(Test.class);
    annotations.add(AfterAll.class);
    annotations.add(BeforeAll.class);
    annotations.add(BeforeEach.class);
    annotations.add(AfterEach.class);
    annotations.add(Tag.class);
    annotations.add(Tags.class);
    return annotations;
  }

  private static Set<String> supportedFieldAnnotationSet() {
    Set<String> annotations = new HashSet<>();
    annotations.add(MOCKK);
    annotations.add(MOCK);
    annotations.add(SPY);
    annotations.add(CAPTOR);
    annotations.add(INJECT_MOCKS);
    annotations.add(RELAXED_MOCKK);
    annotations.add(INJECT_MOCKKS);
    annotations.add(SPYK);
    return annotations;
  }

  @Override
  public List<TestUnit> findTestUnits(Class<?> clazz, TestUnitExecutionListener unused) {
    ReflectionClass reflect = ReflectionClass.of(clazz);
    // Reading annotations and nested classes can throw LinkageError when a referenced class cannot
    // be loaded. Such a class is logged and skipped instead of failing the scan.
    try {
      if (isAbstractOrSynthetic(clazz) || disabledAtClassLevel(clazz) || notSuitable(clazz)
                || hasFieldWithUnsupportedAnnotation(reflect) || hasUnsupportedNestedClass(clazz)) {
            return Collections.emptyList();
        }
    } catch (LinkageError ex) {
        Log.getLogger().warning("Could not scan " + clazz + " (" + ex.getMessage() + ")");
        return Collections.emptyList();
    }
    // Keeps Test methods that are not Disabled, whose tags match and whose name passes the method
    // filter.
    List<Method> testMethods = reflect.methodsMatching(hasEnabledTestAnnotation(clazz)).stream()
        .filter(m -> includedMethods.test(m.getName()))
        .collect(Collectors.toList());
    // FastUnit invokes every method with no arguments, so any test or lifecycle method that
    // declares parameters rejects the whole class.
    if (methodHasParams(testMethods)) {
        return Collections.emptyList();
    }
    var factory = pickFactory(clazz);
    List<Method> beforeAlls = reflect.methodsMatching(hasAnnotation(BeforeAll.class));
    // && binds tighter than ||, so the class is rejected when it has BeforeAll methods its factory
    // does not support, or when any BeforeAll method takes parameters.
    if (!beforeAlls.isEmpty() && !factory.supportsBeforeAlls() || methodHasParams(beforeAlls)) {
        return Collections.emptyList();
    }
    List<Method> afterAlls = reflect.methodsMatching(hasAnnotation(AfterAll.class));
    if (methodHasParams(afterAlls)) {
        return Collections.emptyList();
    }
    List<Method> beforeMethods = reflect.methodsMatching(hasAnnotation(BeforeEach.class));
    if (methodHasParams(beforeMethods)) {
        return Collections.emptyList();
    }
    List<Method> afters = reflect.methodsMatching(hasAnnotation(AfterEach.class));
    if (methodHasParams(afters)) {
        return Collections.emptyList();
    }
    // Every test unit shares the same BeforeEach and AfterEach lists.
    List<TestUnit> children = testMethods.stream()
        .map(m -> (TestUnit) factory.makeTest(clazz, m, beforeMethods, afters))
        .collect(Collectors.toList());
    // Without class-level lifecycle methods, the per-test units are returned ungrouped.
    if (beforeAlls.isEmpty() && afterAlls.isEmpty()) {
        return children;
    }
    return makeCombinedUnits(children, beforeAlls, afterAlls, clazz);
  }

  /**
   * Splits the units with FCollection.splitToLength(3) and wraps each group in a MultiFastUnit
   * that runs the BeforeAll and AfterAll methods around that group, not once for the whole class.
   * Group names count from one: seven tests in groups of three give grouped_tests1, grouped_tests2
   * and grouped_tests3.
   */
  private List<TestUnit> makeCombinedUnits(List<TestUnit> children, List<Method> beforeAlls, List<Method> afterAlls, Class<?> clazz) {
    // An AtomicInteger can be incremented from inside the lambda.
    AtomicInteger counter = new AtomicInteger();
    return FCollection.splitToLength(3, children).stream()
        .map(
            ts -> new MultiFastUnit(ts, beforeAlls, afterAlls, new Description("grouped_tests" + counter.incrementAndGet(), clazz)))
        .collect(Collectors.toList());
  }

  private FastUnitFactory pickFactory(Class<?> clazz) {
    // Mockito is checked first, so a class matching both extension checks gets the Mockito
    // factory. Annotations inherited from a superclass count, as they do in notSuitable.
    if (Arrays.stream(clazz.getAnnotations()).anyMatch(this::isSupportedMockitoExtension)) {
      return new MockitoFastUnitFactory();
    } else if (Arrays.stream(clazz.getAnnotations()).anyMatch(this::isSupportedMockkExtension)) {
      return new MockkFastUnitFactory(mockOperations);
    }
    return new BasicFastUnitFactory();
  }

  private boolean disabledAtClassLevel(Class<?> clazz) {
    return clazz.isAnnotationPresent(Disabled.class);
  }

  /**
   * Checks whether any class declared inside the given class uses annotations
   * that cannot be handled.
   */
  private boolean hasUnsupportedNestedClass(Class<?> clazz) {
    // Checks only directly declared classes, one level deep, with the same annotation test used
    // for the outer class.
    for (Class<?> each : clazz.getDeclaredClasses()) {
      if (notSuitable(each)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A single unlisted annotation on any field reported by ReflectionClass rejects the class.
   */
  private boolean hasFieldWithUnsupportedAnnotation(ReflectionClass reflect) {
    return reflect.fieldAnnotations()
        .stream()
        .anyMatch(a -> !SUPPORTED_FIELD_ANNOTATIONS.contains(a.annotationType().getName()));
  }

  /**
   * True when any method declares at least one parameter; an empty list gives false.
   */
  private boolean methodHasParams(List<Method> methods) {
    return methods.stream()
        .filter(m -> m.getParameters().length != 0)
        .findAny()
        .isPresent();
  }

  private boolean notSuitable(Class<?> clazz) {
    if (Arrays.stream(clazz.getAnnotations())
        .anyMatch(this::unsupportedAnnotation)) {
      return true;
    }
    return Reflection.allMethods(clazz)
        .stream()
        .anyMatch(hasAnnotationMatching(this::unsupportedAnnotation));
  }

  private boolean isAbstractOrSynthetic(Class<?> clazz) {
    return isAbstract(clazz) || clazz.isSynthetic();
  }

  private boolean isAbstract(Class<?> clazz) {
    return Modifier.isAbstract(clazz.getModifiers());
  }

  /**
   * && binds tighter than ||, so MockK's ConfirmVerification is always rejected. Any other
   * annotation is rejected only when it is Jupiter-related and is not MockitoSettings, not an
   * ExtendWith naming only Mockito's or only MockK's extension, and not in SUPPORTED_ANNOTATIONS.
   * For example, an ExtendWith listing both extensions is rejected, while an unrelated library
   * annotation is ignored.
   */
  private boolean unsupportedAnnotation(Annotation a) {
    return isUnsupportedMockkAnnotation(a) || isRelevantAnnotation(a)
        && !a.annotationType().getName().equals(MOCKITO_SETTINGS)
        && !isSupportedMockitoExtension(a)
        && !isSupportedMockkExtension(a)
        && !SUPPORTED_ANNOTATIONS.contains(a.annotationType());
  }

  /**
   * Matched by name suffix, so no MockK class has to be loaded.
   */
  private boolean isUnsupportedMockkAnnotation(Annotation a) {
    return a.annotationType().getName().endsWith("MockKExtension$ConfirmVerification");
  }

  /**
   * The type check guards the cast to ExtendWith. Every listed extension must be Mockito's, so
   * naming it together with any other extension does not qualify.
   */
  private boolean isSupportedMockitoExtension(Annotation a) {
    return a.annotationType().isAssignableFrom(ExtendWith.class)
        && Arrays.stream(((ExtendWith) a).value())
        .allMatch(extension -> extension.getName().equals(MOCKITO_EXTENSION));
  }

  /**
   * Same shape as the Mockito check, for MockK's extension; an ExtendWith naming both matches
   * neither.
   */
  private boolean isSupportedMockkExtension(Annotation a) {
    return a.annotationType().isAssignableFrom(ExtendWith.class)
        && Arrays.stream(((ExtendWith) a).value())
        .allMatch(extension -> extension.getName().equals(MOCKK_EXTENSION));
  }

  /**
   * Jupiter-related means the annotation comes from the Jupiter api package or is directly
   * meta-annotated with one. Meta-annotations further down are not followed.
   */
  private boolean isRelevantAnnotation(Annotation a) {
    return isJunit5Annotation(a)
        || Arrays.stream(a.annotationType().getAnnotations()).anyMatch(this::isJunit5Annotation);
  }

  private boolean isJunit5Annotation(Annotation a) {
    return a.annotationType().getName().startsWith("org.junit.jupiter.api.");
  }

  private Predicate<Method> hasAnnotation(Class<? extends Annotation> clazz) {
    return m -> m.isAnnotationPresent(clazz);
  }

  private Predicate<Method> hasAnnotationMatching(Predicate<Annotation> f) {
    return m -> Arrays.stream(m.getAnnotations()).anyMatch(f);
  }

  /**
   * Class tags are read once for all methods. A Disabled method is dropped even when its tags
   * match.
   */
  private Predicate<Method> hasEnabledTestAnnotation(Class<?> clazz) {
    List<String> classLevelTags = allTagValues(clazz);
    return hasAnnotation(Test.class)
        .and(m -> matchesTags(m, classLevelTags))
        .and(hasAnnotation(Disabled.class).negate());
  }

  /**
   * An untagged method passes when no include tags are set. Otherwise none of its own or class
   * tags may be excluded, and at least one must be included. Example: tags [fast] with includes
   * {slow} fails, and an untagged method with includes {slow} also fails, because anyMatch over no
   * tags is false.
   */
  private boolean matchesTags(Method m, List<String> classLevelTags) {
    // allTagValues returns a fresh list, so adding the class tags does not alter the shared
    // classLevelTags.
    List<String> values = allTagValues(m);
    values.addAll(classLevelTags);
    if (values.isEmpty() && this.includedTags.isEmpty()) {
      return true;
    }
    return notExcluded(values) && isIncluded(values);
  }

  private List<String> allTagValues(AnnotatedElement m) {
    return
        Stream.concat(tagValue(m), tagsValue(m))
            .collect(Collectors.toCollection(ArrayList::new));
  }

  private boolean isIncluded(List<String> values) {
    return values.stream().anyMatch(this::tagIsIncluded);
  }

  private boolean notExcluded(List<String> values) {
    return values.stream().noneMatch(this::tagIsExcluded);
  }

  /**
   * getDeclaredAnnotation ignores inherited annotations, so only tags on the element itself count.
   */
  private Stream<String> tagValue(AnnotatedElement m) {
    Tag tag = m.getDeclaredAnnotation(Tag.class);
    if (tag == null) {
      return Stream.empty();
    } else {
      return Stream.of(tag.value());
    }
  }

  private Stream<String> tagsValue(AnnotatedElement m) {
    Tags tags = m.getDeclaredAnnotation(Tags.class);
    if (tags == null) {
      return Stream.empty();
    } else {
      return Arrays.stream(tags.value()).map(Tag::value);
    }
  }

  /**
   * An empty include set admits every tag.
   */
  private boolean tagIsIncluded(String tag) {
    return includedTags.isEmpty() || includedTags.contains(tag);
  }

  private boolean tagIsExcluded(String tag) {
    return excludedTags.contains(tag);
  }

}
