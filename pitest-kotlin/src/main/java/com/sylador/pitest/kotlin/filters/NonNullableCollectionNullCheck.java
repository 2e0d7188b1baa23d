/*
 * Marks, in each method of the current class, an IFNONNULL test on a value just read with
 * List.get, but only where an IFNULL or IFNONNULL appears earlier than that read. NULL_CHECKS
 * finds the pattern and records the final IFNONNULL node in TO_AVOID. computeRegions passes that
 * slot as both ends of a region, so each region holds that one instruction. RegionPredicate turns
 * the regions into the returned predicate over mutations.
 */
package com.sylador.pitest.kotlin.filters;

import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.methodCallTo;
import static org.pitest.bytecode.analysis.InstructionMatchers.notAnInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.opCode;
import static org.pitest.sequence.QueryStart.match;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.regions.RegionIndex;
import com.sylador.pitest.kotlin.regions.RegionPredicate;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;

public class NonNullableCollectionNullCheck implements KotlinFilter {

    /**
     * Written only by the final IFNONNULL step, so each successful match carries exactly one node.
     */
    private static final Slot<AbstractInsnNode> TO_AVOID = Slot
            .create(AbstractInsnNode.class);

    // Null check on a value read from a List, following an earlier null check
    static final SequenceMatcher<AbstractInsnNode> NULL_CHECKS = QueryStart
            .any(AbstractInsnNode.class)
            .then(OpcodeMatchers.IFNULL.or(OpcodeMatchers.IFNONNULL))
            .zeroOrMore(match(anyInstruction()))
            .then(methodCallTo(ClassName.fromClass(List.class), "get"))
            .zeroOrMore(match(OpcodeMatchers.CHECKCAST.or(OpcodeMatchers.DUP)
                    .or(OpcodeMatchers.ALOAD).or(OpcodeMatchers.ASTORE)))
            .then(opCode(Opcodes.IFNONNULL)
                    .and(CommonMatchers.store(TO_AVOID.write())))
            .zeroOrMore(match(anyInstruction())).compile(QueryParams
                    .params(AbstractInsnNode.class).withIgnores(notAnInstruction())
                    .withDebug(false));

    @Override
    public Predicate<MutationDetails> makeFilter(final KotlinFilterArguments args) {
        // A new predicate is built on each call, and it looks only at methods of
        // args.currentClass().
        return new RegionPredicate(args.currentClass()) {

            @Override
            public List<RegionIndex> computeRegions(final MethodTree method) {
                // Example: IFNULL, some code, INVOKEINTERFACE List.get, CHECKCAST, DUP, IFNONNULL
                // gives one region covering just the IFNONNULL. Only CHECKCAST, DUP, ALOAD and
                // ASTORE may sit between get and the test. A method call placed there breaks the
                // pattern, and no region is made for that test.
                return run(NULL_CHECKS, method, TO_AVOID, TO_AVOID).collect(
                        Collectors.toList());
            }
        };
    }

}
