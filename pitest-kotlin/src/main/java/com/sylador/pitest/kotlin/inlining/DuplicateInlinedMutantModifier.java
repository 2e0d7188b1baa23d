/*
 * Merges mutants that apply the same change to each copy of one inlined function in a method.
 * makeModification groups the incoming mutants by a key made of the method location, the mutator,
 * and the equivalent instruction indexes InlinedCodeDetector finds for the mutant. combine then
 * turns each group into one mutant, and a group of one passes through unchanged.
 */
package com.sylador.pitest.kotlin.inlining;

import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.KotlinModification;
import com.sylador.pitest.kotlin.inlining.smap.InlinedCodeDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationIdentifier;

/**
 * When a method holds several copies of one inlined function, the mutants of one instruction in
 * each copy become a single mutant that changes every copy.
 */
public class DuplicateInlinedMutantModifier implements KotlinModification {

    @Override
    public Function<Stream<MutationDetails>, Stream<MutationDetails>> makeModification(KotlinFilterArguments args) {
        return s -> {
            // Keyed by method, mutator and the copies of the instruction; insertion order keeps
            // the mutants in the order they came.
            Map<List<Object>, List<MutationDetails>> copies = new LinkedHashMap<>();
            // Mutants whose keys are equal share a group. For example, if the detector returns [4,
            // 9] for a MathMutator mutant at index 4 and again for one at index 9, both join the
            // key (location, MathMutator, [4, 9]).
            s.forEach(m -> copies.computeIfAbsent(key(args, m), k -> new ArrayList<>()).add(m));
            return copies.values().stream().map(DuplicateInlinedMutantModifier::combine);
        };
    }

    private static List<Object> key(KotlinFilterArguments args, MutationDetails m) {
        // If the method is missing, or the detector finds no more than one index, the key falls
        // back to the mutant's own index, so the mutant stays alone.
        List<Integer> equivalent = args.currentClass().method(m.getId().getLocation())
                .map(method -> new InlinedCodeDetector().find(method.instructions(), m.getLineNumber(), m.getInstructionIndex()))
                .filter(l -> l.size() > 1)
                .orElse(Collections.singletonList(m.getInstructionIndex()));
        // List.of gives element-wise equals and hashCode, which lets the list serve as a map key.
        return List.of(m.getId().getLocation(), m.getMutator(), equivalent);
    }

    private static MutationDetails combine(List<MutationDetails> mutants) {
        MutationDetails first = mutants.get(0);
        if (mutants.size() == 1) {
            return first;
        }
        // Indexes and blocks are merged, deduplicated and sorted, so [4] and [9] give [4, 9].
        // Filename, description and line come from the first mutant.
        List<Integer> indexes = mutants.stream().flatMap(m -> m.getId().getIndexes().stream())
                .distinct().sorted().collect(Collectors.toList());
        List<Integer> blocks = mutants.stream().flatMap(m -> m.getBlocks().stream())
                .distinct().sorted().collect(Collectors.toList());
        MutationIdentifier id = new MutationIdentifier(first.getId().getLocation(), indexes, first.getMutator());
        return new MutationDetails(id, first.getFilename(), first.getDescription(), first.getLineNumber(), blocks);
    }
}
