/*
 * Value object used as a lookup key for method calls. equals and hashCode cover the owner, the
 * name and the descriptor, so two locations match only when all three agree, and overloads with
 * different descriptors stay distinct.
 */
package com.sylador.pitest.mutators;

import java.util.Objects;

import org.pitest.classinfo.ClassName;

/**
 * A method by owner, name and descriptor.
 */
public final class MethodLocation {

    private final ClassName owner;
    private final String name;
    private final String desc;

    private MethodLocation(ClassName owner, String name, String desc) {
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    public static MethodLocation location(ClassName owner, String name, String desc) {
        return new MethodLocation(owner, name, desc);
    }

    /**
     * Builds the descriptor string once, here, from the MethodDesc.
     */
    public static MethodLocation location(Class<?> owner, String name, MethodDesc desc) {
        return location(ClassName.fromClass(owner), name, desc.build());
    }

    /**
     * Gives a location with the same owner and descriptor but a different method name.
     */
    public MethodLocation withMethod(String method) {
        return location(owner, method, desc);
    }

    public ClassName className() {
        return owner;
    }

    public String methodName() {
        return name;
    }

    public String methodDesc() {
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Checks the exact class rather than using instanceof; because the class is final, the two
        // checks give the same result.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MethodLocation that = (MethodLocation) o;
        return owner.equals(that.owner) && name.equals(that.name) && desc.equals(that.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, name, desc);
    }

    @Override
    public String toString() {
        // Example: owner java/util/stream/Stream, name limit and desc (J)Ljava/util/stream/Stream;
        // print as java/util/stream/Stream::limit(J)Ljava/util/stream/Stream;.
        return owner.asInternalName() + "::" + name + desc;
    }
}
