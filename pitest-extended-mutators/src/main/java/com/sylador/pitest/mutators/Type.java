/*
 * Holds a JVM descriptor string. object() wraps an internal name as L...;, the primitive constants
 * hold one-letter codes, and of() asks ASM for the descriptor of a loaded class. Type defines no
 * equals or hashCode, so the STREAMS and PREDICATES tables match keys by identity. Lookups
 * therefore work only with the constant instances returned by specializations(); any other Type
 * gives null.
 */
package com.sylador.pitest.mutators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.pitest.classinfo.ClassName;

/**
 * A type by its JVM descriptor, so that types of libraries not on the class path (RxJava, Reactor)
 * can be named.
 */
public final class Type {

    /**
     * The constants must come before STREAMS and PREDICATES in the source, because static fields
     * initialise in textual order and Map.of throws on a null key or value.
     */
    public static final Type OBJECT = object("java/lang/Object");
    public static final Type BOOLEAN = new Type("Z");
    public static final Type INT = new Type("I");
    public static final Type LONG = new Type("J");
    public static final Type DOUBLE = new Type("D");

    public static final Type STREAM = object("java/util/stream/Stream");
    public static final Type INT_STREAM = object("java/util/stream/IntStream");
    public static final Type LONG_STREAM = object("java/util/stream/LongStream");
    public static final Type DOUBLE_STREAM = object("java/util/stream/DoubleStream");

    public static final Type PREDICATE = object("java/util/function/Predicate");
    public static final Type INT_PREDICATE = object("java/util/function/IntPredicate");
    public static final Type LONG_PREDICATE = object("java/util/function/LongPredicate");
    public static final Type DOUBLE_PREDICATE = object("java/util/function/DoublePredicate");

    public static final Type FLUX = object("reactor/core/publisher/Flux");
    public static final Type MONO = object("reactor/core/publisher/Mono");

    public static final Type RX_OBSERVABLE = object("io/reactivex/rxjava3/core/Observable");
    public static final Type RX_FLOWABLE = object("io/reactivex/rxjava3/core/Flowable");
    public static final Type RX_MAYBE = object("io/reactivex/rxjava3/core/Maybe");
    public static final Type RX_PREDICATE = object("io/reactivex/rxjava3/functions/Predicate");

    private static final Map<Type, Type> STREAMS = Map.of(OBJECT, STREAM, INT, INT_STREAM,
            LONG, LONG_STREAM, DOUBLE, DOUBLE_STREAM);
    private static final Map<Type, Type> PREDICATES = Map.of(OBJECT, PREDICATE, INT, INT_PREDICATE,
            LONG, LONG_PREDICATE, DOUBLE, DOUBLE_PREDICATE);

    private final String descriptor;

    private Type(String descriptor) {
        this.descriptor = descriptor;
    }

    private static Type object(String internalName) {
        return new Type("L" + internalName + ";");
    }

    static Type of(Class<?> clazz) {
        return new Type(org.pitest.reloc.asm.Type.getDescriptor(clazz));
    }

    /**
     * The element types that streams and predicates are specialised for.
     */
    public static List<Type> specializations() {
        // Arrays.asList returns a fixed-size list; callers can read it but cannot add or remove
        // elements.
        return Arrays.asList(OBJECT, INT, LONG, DOUBLE);
    }

    public static Type specializeStream(Type element) {
        // Returns null for any Type that is not one of the four constant instances, including an
        // equal descriptor made by of(int.class).
        return STREAMS.get(element);
    }

    public static Type specializePredicate(Type element) {
        return PREDICATES.get(element);
    }

    public String descriptor() {
        return descriptor;
    }

    public ClassName asClass() {
        // Works only on object descriptors: it strips the leading L and the trailing ;, so
        // Ljava/util/stream/Stream; becomes java/util/stream/Stream. On a primitive such as I,
        // substring(1, 0) throws.
        return ClassName.fromString(descriptor.substring(1, descriptor.length() - 1));
    }
}
