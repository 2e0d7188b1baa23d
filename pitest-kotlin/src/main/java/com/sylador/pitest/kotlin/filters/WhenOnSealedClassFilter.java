/*
 * Builds a filter for the conditional jump of a Kotlin when whose failure target leads to
 * constructing NoWhenBranchMatchedException. A mutation is filtered only if its instruction is a
 * conditional jump and it lies in a region found by matching sealedWhen against the method. Each
 * such region is the single IFEQ recorded in AVOID.
 */
package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.regions.RegionIndex;
import com.sylador.pitest.kotlin.regions.RegionPredicate;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.pitest.bytecode.analysis.InstructionMatchers;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.Context;
import org.pitest.sequence.Match;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.Result;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;
import org.pitest.sequence.SlotWrite;

/**
 * Filter mutations on the last conditional jump of a sealed-when, i.e. the
 * instanceof check whose failure branch leads straight to the
 * NoWhenBranchMatchedException that cannot be reached.
 */
public class WhenOnSealedClassFilter implements KotlinFilter {

    /**
     * Target label of the matched IFEQ; the query later requires this label to be followed by a
     * NEW of NoWhenBranchMatchedException.
     */
    static final Slot<LabelNode> WHEN_END = Slot.create(LabelNode.class);
    /**
     * The IFEQ whose target is that label; it alone forms the filtered region.
     */
    static final Slot<AbstractInsnNode> AVOID = Slot.create(AbstractInsnNode.class);

    /**
     * Requires at least two INSTANCEOF checks, each followed by IFEQ; the later IFEQ's target,
     * stored in WHEN_END, must be the label followed by a NEW of NoWhenBranchMatchedException.
     */
    private final SequenceMatcher<AbstractInsnNode> sealedWhen = QueryStart.any(AbstractInsnNode.class)
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(instanceOfSealedClass())
            .then(OpcodeMatchers.IFEQ)
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(instanceOfSealedClass())
            .then(OpcodeMatchers.IFEQ
                .and(storeJumpLabel(WHEN_END.write()))
                .and(CommonMatchers.store(AVOID.write()))
            )
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(InstructionMatchers.labelNode(WHEN_END.read()))
            .then(CommonMatchers.aNew(ClassName.fromString("kotlin/NoWhenBranchMatchedException")))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                .withIgnores(InstructionMatchers.notAnInstruction()));

    /**
     * Succeeds only on jump instructions and stores the jump's target so the later labelNode step
     * can compare against it.
     */
    private static Match<AbstractInsnNode> storeJumpLabel(SlotWrite<LabelNode> slot) {
        return (context, given) -> {
            if (given instanceof JumpInsnNode) {
                return Result.result(true, context.store(slot, ((JumpInsnNode) given).label));
            }
            return Result.result(false, context);
        };
    }

    private static Match<AbstractInsnNode> instanceOfSealedClass() {
        // Matches any INSTANCEOF without checking the tested type, so the
        // NoWhenBranchMatchedException step is what ties a match to a when.
        return OpcodeMatchers.INSTANCEOF;
    }

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        // Both conditions must hold: the mutated instruction is a conditional jump, and it falls
        // in a sealedWhen region.
        return MutationMatchers.mutatedInstructionMatches(InstructionMatchers.aConditionalJump(), args)
                .and(regionPredicate(args));
    }

    private RegionPredicate regionPredicate(KotlinFilterArguments args) {
        return new RegionPredicate(args.currentClass()) {
            @Override
            public List<RegionIndex> computeRegions(MethodTree method) {
                Context context = Context.start(false);
                // Each context returned by the query contributes one region, bounded at both ends
                // by the instruction in AVOID.
                return sealedWhen.contextMatches(method.instructions(), context).stream()
                        .flatMap(c -> extract(c, method, AVOID, AVOID))
                        .collect(Collectors.toList());
            }

        };

    }
}
