/*
 * Finds the dispatch of a when over a String: a call to String.hashCode whose next instruction is
 * a lookupswitch or tableswitch. The hashCode call is stored in START and the switch's default
 * label in END. computeRegions hands each match to extract to build a region from those two nodes.
 * The returned predicate holds only when the mutated instruction is a conditional jump and lies in
 * such a region. Labels, line numbers and frames are skipped while matching, so they may sit
 * between the call and the switch.
 */
package com.sylador.pitest.kotlin.filters;

import static org.pitest.bytecode.analysis.InstructionMatchers.aConditionalJump;
import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.methodCallTo;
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
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.Context;
import org.pitest.sequence.Match;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.Result;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;

public class StringWhenFilter implements KotlinFilter {

    /**
     * Set to the hashCode call node, the first bound of each region.
     */
    static final Slot<AbstractInsnNode> START = Slot.create(AbstractInsnNode.class);
    /**
     * Set to the switch's default LabelNode rather than the switch itself, so the second bound is
     * the default branch target.
     */
    static final Slot<AbstractInsnNode> END = Slot.create(AbstractInsnNode.class);

    // String.hashCode followed by a switch; the region ends at the switch default
    private static final SequenceMatcher<AbstractInsnNode> STRING_WHEN = QueryStart
            .any(AbstractInsnNode.class)
            .then(methodCallTo(ClassName.fromClass(String.class), "hashCode")
                    .and(CommonMatchers.store(START.write())))
            .then(lookupSwitch(END).or(tableSwitch(END)))
            .zeroOrMore(match(anyInstruction()))
            .compile(QueryParams
                    .params(AbstractInsnNode.class).withIgnores(notAnInstruction()));

    /**
     * Succeeds only for a LookupSwitchInsnNode and stores its dflt label through slot.write(). Any
     * other node fails with the context unchanged.
     */
    private static Match<AbstractInsnNode> lookupSwitch(
            final Slot<AbstractInsnNode> slot) {
        return (context, n) -> {
            if (n instanceof LookupSwitchInsnNode) {
                return Result.result(true,
                        context.store(slot.write(), ((LookupSwitchInsnNode) n).dflt));
            } else {
                return Result.result(false, context);
            }
        };
    }

    /**
     * Same as lookupSwitch, but for TableSwitchInsnNode. The switch on hash values may be compiled
     * in either form, so both must be accepted.
     */
    private static Match<AbstractInsnNode> tableSwitch(
            final Slot<AbstractInsnNode> slot) {
        return (context, n) -> {
            if (n instanceof TableSwitchInsnNode) {
                return Result.result(true,
                        context.store(slot.write(), ((TableSwitchInsnNode) n).dflt));
            } else {
                return Result.result(false, context);
            }
        };
    }

    @Override
    public Predicate<MutationDetails> makeFilter(final KotlinFilterArguments args) {
        // A conditional jump outside every region gives false, and so does a non-jump instruction
        // inside one.
        return MutationMatchers.mutatedInstructionMatches(aConditionalJump(), args)
                .and(regionPredicate(args));
    }

    private static RegionPredicate regionPredicate(final KotlinFilterArguments args) {
        return new RegionPredicate(args.currentClass()) {
            @Override
            public List<RegionIndex> computeRegions(final MethodTree method) {
                // Each method is searched from a fresh context, with debug output off.
                final Context context = Context.start(false);
                // Example: INVOKEVIRTUAL String.hashCode, then LOOKUPSWITCH with default L5, gives
                // START at the call and END at L5. A hashCode call followed by any other
                // instruction, such as ISTORE, yields no region.
                return STRING_WHEN.contextMatches(method
                        .instructions(), context)
                        .stream()
                        .flatMap(c -> extract(c, method,
                                START, END))
                        .collect(Collectors.toList());
            }
        };
    }

}
