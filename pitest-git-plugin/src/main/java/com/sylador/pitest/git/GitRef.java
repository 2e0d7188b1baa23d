package com.sylador.pitest.git;

import java.util.Objects;

/**
 * A revision to compare. LOCAL is the working tree, with uncommitted and untracked files.
 */
public final class GitRef {

    public static final GitRef HEAD = new GitRef("HEAD");
    public static final GitRef LOCAL = new GitRef("-local-");

    private final String ref;

    private GitRef(String ref) {
        this.ref = ref;
    }

    /**
     * "-local-" gives LOCAL, anything else is a revision such as HEAD, HEAD~1, a branch or a sha.
     */
    public static GitRef fromString(String ref) {
        if (LOCAL.ref.equals(ref)) {
            return LOCAL;
        }
        return new GitRef(ref);
    }

    public String ref() {
        return ref;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GitRef && ref.equals(((GitRef) o).ref);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ref);
    }

    @Override
    public String toString() {
        return ref;
    }
}
