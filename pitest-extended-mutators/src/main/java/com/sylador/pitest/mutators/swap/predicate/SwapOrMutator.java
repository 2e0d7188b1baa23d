/*
 * Mirror of the and mutator: calls to or on Predicate, IntPredicate, LongPredicate and
 * DoublePredicate become calls to and. Each interface contributes one entry keyed by its or
 * method, which takes and returns that same interface. The map is rebuilt on every targets call
 * and is matched exactly against each call's owner, name and descriptor.
 */
package com.sylador.pitest.mutators.swap.predicate;

import com.sylador.pitest.mutators.MethodDesc;
import com.sylador.pitest.mutators.MethodLocation;
import com.sylador.pitest.mutators.swap.SwapMutator;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoublePredicate;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

public enum SwapOrMutator implements SwapMutator {

    SWAP_PREDICATE_OR;


    @Override
    public Map<MethodLocation, MethodLocation> targets() {
        Map<MethodLocation, MethodLocation> replacements = new HashMap<>();

        addReplacement(replacements, Predicate.class);
        addReplacement(replacements, IntPredicate.class);
        addReplacement(replacements, LongPredicate.class);
        addReplacement(replacements, DoublePredicate.class);

        return replacements;
    }

    private void addReplacement(Map<MethodLocation, MethodLocation> replacements, Class<?> clazz) {
        MethodLocation orig = MethodLocation.location(clazz, "or", MethodDesc.returning(clazz).withParam(clazz));
        replacements.put(orig, orig.withMethod("and"));
    }
}
