/*
 * Immutable builder. Each with call returns a new MethodDesc, and build writes the parameter
 * descriptors in the order they were added, inside parentheses, followed by the return descriptor.
 */
package com.sylador.pitest.mutators;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a JVM method descriptor from a return type and parameter types.
 */
public final class MethodDesc {

    private final Type returnType;
    private final List<Type> params;

    private MethodDesc(Type returnType, List<Type> params) {
        this.returnType = returnType;
        this.params = params;
    }

    public static MethodDesc returning(Class<?> clazz) {
        return returning(Type.of(clazz));
    }

    public static MethodDesc returning(Type type) {
        return new MethodDesc(type, new ArrayList<>());
    }

    public MethodDesc withParam(Class<?> clazz) {
        return withParam(Type.of(clazz));
    }

    public MethodDesc withParam(Type type) {
        // Copies the list so that other descriptors built from the same base keep their own
        // parameters. withReturn can share the list because nothing changes it in place.
        List<Type> ps = new ArrayList<>(params);
        ps.add(type);
        return new MethodDesc(returnType, ps);
    }

    public MethodDesc withReturn(Class<?> clazz) {
        return new MethodDesc(Type.of(clazz), params);
    }

    /**
     * Example: returning(Type.BOOLEAN).withParam(Type.INT).withParam(Type.OBJECT) builds
     * (ILjava/lang/Object;)Z, and with no parameters the result is ()Z.
     */
    public String build() {
        StringBuilder sb = new StringBuilder("(");
        for (Type p : params) {
            sb.append(p.descriptor());
        }
        return sb.append(')').append(returnType.descriptor()).toString();
    }
}
