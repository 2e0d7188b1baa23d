/*
 * Picks out IFNONNULL jumps whose target label is directly followed by construction of
 * kotlin/NoWhenBranchMatchedException. A mutation is reported only when its mutated instruction is
 * a conditional jump lying in such a region. sealedWhen stores the jump's target in WHEN_END and
 * the jump itself in AVOID. It then requires that same label later in the method, followed by the
 * NEW. computeRegions uses AVOID as both ends, so each region is the single IFNONNULL instruction.
 */
package com.sylador.pitest.kotlin.filters;

import static org.pitest.bytecode.analysis.InstructionMatchers.aConditionalJump;
import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.labelNode;
import static org.pitest.bytecode.analysis.InstructionMatchers.notAnInstruction;
import static org.pitest.sequence.QueryStart.match;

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
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.Match;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.Result;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;
import org.pitest.sequence.SlotWrite;

public class NullCheckInWhenOnSealedClassFilter implements KotlinFilter {

    /**
     * Written by storeJumpLabel and read by labelNode, which ties the later label to this
     * particular jump rather than to any label in the method.
     */
    static final Slot<LabelNode> WHEN_END = Slot.create(LabelNode.class);
    static final Slot<AbstractInsnNode> AVOID = Slot.create(AbstractInsnNode.class);

    // Null check whose jump target is followed by a NoWhenBranchMatchedException
    private final SequenceMatcher<AbstractInsnNode> sealedWhen = QueryStart
            .any(AbstractInsnNode.class)
            .zeroOrMore(match(anyInstruction()))
            .then(OpcodeMatchers.IFNONNULL
                    .and(storeJumpLabel(WHEN_END.write()))
                    .and(store(AVOID.write())))
            .zeroOrMore(match(anyInstruction()))
            .then(labelNode(WHEN_END.read()))
            .then(CommonMatchers.aNew(ClassName.fromString("kotlin/NoWhenBranchMatchedException")))
            .zeroOrMore(match(anyInstruction()))
            .compile(QueryParams
                    .params(AbstractInsnNode.class).withIgnores(notAnInstruction()));

    /**
     * Succeeds only for a JumpInsnNode and stores its target LabelNode. For any other node the
     * match fails and the context is returned unchanged.
     */
    private static Match<AbstractInsnNode> storeJumpLabel(
            final SlotWrite<LabelNode> slot) {
        return (context, n) -> {
            if (n instanceof JumpInsnNode) {
                return Result.result(true,
                        context.store(slot, ((JumpInsnNode) n).label));
            } else {
                return Result.result(false, context);
            }
        };
    }

    @Override
    public Predicate<MutationDetails> makeFilter(final KotlinFilterArguments args) {
        // Both tests must hold. A mutation on a non-jump instruction inside a region gives false,
        // and so does a jump outside every region.
        return MutationMatchers.mutatedInstructionMatches(aConditionalJump(), args)
                .and(regionPredicate(args));
    }

    private RegionPredicate regionPredicate(final KotlinFilterArguments args) {
        return new RegionPredicate(args.currentClass()) {

            @Override
            public List<RegionIndex> computeRegions(final MethodTree method) {
                // Example: IFNONNULL L3, branch code, L3, NEW kotlin/NoWhenBranchMatchedException
                // gives a region holding only the IFNONNULL. If L3 is followed by some other NEW,
                // no region is made.
                return run(sealedWhen, method, AVOID, AVOID).collect(Collectors.toList());
            }
        };
    }

    /**
     * Always succeeds and records the node itself, so it only adds a capture to the matcher it is
     * combined with.
     */
    private static Match<AbstractInsnNode> store(
            final SlotWrite<AbstractInsnNode> slot) {
        return (context, n) -> {
            return Result.result(true, context.store(slot, n));
        };
    }

}
