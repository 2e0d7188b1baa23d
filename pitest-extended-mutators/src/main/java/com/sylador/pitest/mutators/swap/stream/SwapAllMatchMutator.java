/*
 * Maps each stream specialization's allMatch call location to its anyMatch counterpart; targets()
 * builds that map through one enum constant.
 */
package com.sylador.pitest.mutators.swap.stream;

import com.sylador.pitest.mutators.MethodDesc;
import com.sylador.pitest.mutators.MethodLocation;
import com.sylador.pitest.mutators.Type;
import com.sylador.pitest.mutators.swap.SwapMutator;

import java.util.HashMap;
import java.util.Map;

public enum SwapAllMatchMutator implements SwapMutator {
    SWAP_ALL_MATCH;

    @Override
    public Map<MethodLocation, MethodLocation> targets() {
        final Map<MethodLocation, MethodLocation> m = new HashMap<>();
        for (final Type t : Type.specializations()) {
            addReplacement(m, t);
        }
        return m;
    }

    private void addReplacement(final Map<MethodLocation, MethodLocation> m,
                                final Type type) {
        // The key pairs the specialized stream class with the predicate type for the same
        // specialization and a boolean return.
        final MethodLocation orig = MethodLocation.location(
                Type.specializeStream(type).asClass(),
                "allMatch",
                MethodDesc.returning(Type.BOOLEAN).
                        withParam(Type.specializePredicate(type)).
                        build());

        // If two specializations produce equal locations, put keeps only the later entry.
        m.put(orig, orig.withMethod("anyMatch"));
    }

}
