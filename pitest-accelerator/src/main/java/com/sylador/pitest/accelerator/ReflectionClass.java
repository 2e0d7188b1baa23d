/*
 * Collects the methods and field annotations visible on a class across its hierarchy by
 * reflection. methodsMatching gathers methods recursively: superclass methods, then non-abstract
 * interface methods, then the class's own non-synthetic methods together with default methods from
 * its direct interfaces. Inherited methods that a local method overrides are dropped.
 * fieldAnnotations combines annotations from Kotlin synthetic annotation-holder methods with those
 * on declared fields of the class and of each superclass below Object. Within each group, methods
 * are ordered by JUnitLikeMethodComparator.
 */
package com.sylador.pitest.accelerator;

import java.lang.annotation.Annotation;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class ReflectionClass {

    private final Class<?> clazz;


    public ReflectionClass(Class<?> clazz) {
        this.clazz = clazz;
    }

    public static ReflectionClass of(Class<?> clazz) {
        return new ReflectionClass(clazz);
    }

    /**
     * The result is rebuilt on every call, and methods from higher up the hierarchy come before
     * local ones.
     */
    private static List<Method> findAllMethodsInHierarchy(Class<?> clazz) {
        final List<Method> localMethods = getDeclaredMethods(clazz).stream()
                .filter(method -> !method.isSynthetic())
                .collect(Collectors.toList());

        final List<Method> superclassMethods = superclassMethods(clazz).stream()
                .filter(method -> !methodShadowedBy(method, localMethods))
                .collect(Collectors.toList());

        final List<Method> interfaceMethods = getInterfaceMethods(clazz).stream()
                .filter(method -> !methodShadowedBy(method, localMethods))
                .collect(Collectors.toList());

        List<Method> methods = new ArrayList<>();
        methods.addAll(superclassMethods);
        methods.addAll(interfaceMethods);
        methods.addAll(localMethods);
        return methods;
    }

    /**
     * The list returned by getDefaultMethods must be mutable because declared methods are appended
     * to it. Since default methods are also local, their copies found by getInterfaceMethods are
     * filtered out as shadowed instead of appearing twice.
     */
    private static List<Method> getDeclaredMethods(Class<?> clazz) {
        List<Method> defaultMethods = getDefaultMethods(clazz);
        List<Method> declaredMethods = asSortedList(clazz.getDeclaredMethods());
        defaultMethods.addAll(declaredMethods);
        return defaultMethods;
    }

    /**
     * Class.getMethods reports public default methods, including inherited ones. These are
     * re-collected from the direct interfaces' sorted method lists, which fixes their order,
     * keeping only those getMethods reported on the class.
     */
    private static List<Method> getDefaultMethods(Class<?> clazz) {
        List<Method> visibleDefaultMethods = Arrays.stream(clazz.getMethods())
                .filter(Method::isDefault)
                .collect(asMutableList());

        // The early return hands back the empty ArrayList itself, which the caller still appends
        // to.
        if (visibleDefaultMethods.isEmpty()) {
            return visibleDefaultMethods;
        }


        return Arrays.stream(clazz.getInterfaces())
                .map(ReflectionClass::sortedMethods)
                .flatMap(Collection::stream)
                .filter(visibleDefaultMethods::contains)
                .collect(asMutableList());

    }

    private static Collector<Method, ?, ArrayList<Method>> asMutableList() {
        return Collectors.toCollection(ArrayList::new);
    }

    private static List<Method> sortedMethods(Class<?> clazz) {
        return asSortedList(clazz.getMethods());
    }

    private static List<Method> asSortedList(Method[] methods) {
        return Arrays.stream(methods).sorted(new JUnitLikeMethodComparator()).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Recurses depth first through super-interfaces and keeps only non-abstract methods. For each
     * interface, its super-interface methods not shadowed by its own come before its own.
     */
    private static List<Method> getInterfaceMethods(Class<?> clazz) {
        final List<Method> allMethods = new ArrayList<>();

        for (Class<?> ifc : clazz.getInterfaces()) {

            final List<Method> ownMethods = sortedMethods(ifc).stream()
                    .filter(m -> !isAbstract(m))
                    .collect(Collectors.toList());

            final List<Method> superMethods = getInterfaceMethods(ifc).stream()
                    .filter(method -> !methodShadowedBy(method, ownMethods))
                    .collect(Collectors.toList());

            allMethods.addAll(superMethods);
            allMethods.addAll(ownMethods);
        }

        return allMethods;
    }

    private static boolean isAbstract(Member member) {
        return Modifier.isAbstract(member.getModifiers());
    }

    /**
     * Object's methods are never included because recursion stops below Object. A class whose
     * superclass is null contributes nothing here.
     */
    private static List<Method> superclassMethods(Class<?> clazz) {
        final Class<?> superclass = clazz.getSuperclass();
        if (notObject(superclass)) {
            return findAllMethodsInHierarchy(superclass);
        }

        return Collections.emptyList();
    }

    private static boolean notObject(Class<?> clazz) {
        return clazz != null && clazz != Object.class;
    }

    /**
     * Only the local method's name and parameter types are compared; return type and declaring
     * class are ignored.
     */
    private static boolean methodShadowedBy(Method method,
                                            List<Method> others) {

        return others.stream().anyMatch(local -> signatureIsCompatible(method, local.getName(), local.getParameterTypes()));
    }

    /**
     * Checks whether a method with the given name and parameter types overrides the candidate.
     *
     * @param candidate    the method that is a candidate for overriding
     * @param methodName   the name of a subclass's method that may override a superclass's method
     * @param parmTypes    the parameter types of the subclass's method
     * @return {@code true} if the candidate is being overridden by the specified other method
     */
    private static boolean signatureIsCompatible(Method candidate, String methodName, Class<?>[] parmTypes) {
        // An exact parameter match counts as an override. Narrower parameters count only when the
        // candidate's signature involves a type variable or generic array, so accept(T), erased to
        // accept(Object), is treated as overridden by accept(String).
        if (!methodName.equals(candidate.getName())) {
            return false;
        }
        if (parmTypes.length != candidate.getParameterCount()) {
            return false;
        }
        if (Arrays.equals(parmTypes, candidate.getParameterTypes())) {
            return true;
        }

        for (int i = 0; i < parmTypes.length; i++) {
            Class<?> lowerType = parmTypes[i];
            Class<?> upperType = candidate.getParameterTypes()[i];
            if (!upperType.isAssignableFrom(lowerType)) {
                return false;
            }
        }

        return isGeneric(candidate);
    }

    private static boolean isGeneric(Method method) {
        return isGeneric(method.getGenericReturnType())
                || Arrays.stream(method.getGenericParameterTypes())
                    .anyMatch(ReflectionClass::isGeneric);
    }

    /**
     * Parameterized types such as List<String> are not counted; only bare type variables and
     * generic arrays like T[] are.
     */
    private static boolean isGeneric(Type type) {
        return type instanceof TypeVariable
                || type instanceof GenericArrayType;
    }

    /**
     * The predicate is applied only after the whole hierarchy has been gathered.
     */
    public List<Method> methodsMatching(Predicate<Method> predicate) {
        return findAllMethodsInHierarchy(clazz).stream()
                .filter(predicate)
                .collect(Collectors.toList());
    }

    public List<Annotation> fieldAnnotations() {
        // Kotlin-derived annotations come first, then field annotations from the class and from
        // each superclass in turn.
        List<Annotation> annotations = new ArrayList<>(kotlinFieldAnnotations(clazz));
        allFieldAnnotations(clazz, annotations);

        return annotations;
    }

    /**
     * getDeclaredFields returns fields of any visibility, and Object's fields are skipped.
     */
    private static void allFieldAnnotations(Class<?> clazz, List<Annotation> annotations) {
        List<Annotation> forThisClass = Arrays.stream(clazz.getDeclaredFields())
                .flatMap(f -> Arrays.stream(f.getAnnotations()))
                .collect(Collectors.toList());

        annotations.addAll(forThisClass);

        Class<?> superclass = clazz.getSuperclass();
        if (notObject(superclass)) {
            allFieldAnnotations(superclass, annotations);
        }
    }


    /***
     * In kotlin args can be annotated like
     *  `fun withProps(@Value("\${fred}") fred: String) `
     * these get put on a method as
     * @javax.annotation.Nonnull()
     * @org.springframework.beans.factory.annotation.Value(value=[\${fred}"]) value p0 value
     *
     */
    private static List<Annotation> kotlinFieldAnnotations(Class<?> clazz) {
        // getMethods returns only public methods, so only public synthetic holders ending in
        // "$annotations" are read.
        return Arrays.stream(clazz.getMethods())
                .filter(Method::isSynthetic)
                .filter(m -> m.getName().endsWith("$annotations"))
                .flatMap(m -> Arrays.stream(m.getAnnotations()))
                .collect(Collectors.toList());
    }

}
