/*
 * Identifies a host comment by a numeric id plus a version, with NO_VERSION (-1) standing for ids
 * that carry none. Equality and hashing use both fields, so one id with two versions gives two
 * unequal keys, while versioned(id, NO_VERSION) equals unversioned(id).
 */
package com.sylador.pitest.pr.model;

import java.util.Objects;

public final class CommentId {

    /**
     * Sentinel meaning the host supplied no version; toString omits the version when it holds this
     * value.
     */
    public static final int NO_VERSION = -1;

    private final long id;
    private final int version;

    public CommentId(long id, int version) {
        this.id = id;
        this.version = version;
    }


    public static CommentId unversioned(long id) {
        return new CommentId(id, NO_VERSION);
    }

    public static CommentId versioned(long id, int version) {
        return new CommentId(id, version);
    }

    public long id() {
        return id;
    }

    public int version() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommentId commentId = (CommentId) o;
        return id == commentId.id &&
                version == commentId.version;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, version);
    }

    @Override
    public String toString() {
        // Example: unversioned(42) prints "42", while versioned(42, 3) prints "42 (3)".
        if (version == NO_VERSION) {
            return "" + id;
        } else {
            return id + " (" + version + ")";
        }
    }
}
