/*
 * Finds IFNONNULL tests on a value just returned by Optional.get, allowing only CHECKCAST, DUP,
 * ALOAD and ASTORE in between, and records each such IFNONNULL in TO_AVOID. computeRegions uses
 * that slot as both start and end, so every region is that one IFNONNULL instruction.
 * RegionPredicate builds the returned mutation predicate from those regions.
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
import java.util.Optional;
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

public class RedundantNullCheckOnOptionals implements KotlinFilter {

    /**
     * Written only by the final IFNONNULL step of NULL_CHECKS.
     */
    private static final Slot<AbstractInsnNode> TO_AVOID = Slot
            .create(AbstractInsnNode.class);

    // Null check on a value obtained from Optional.get
    static final SequenceMatcher<AbstractInsnNode> NULL_CHECKS = QueryStart
            .any(AbstractInsnNode.class)
            .then(methodCallTo(ClassName.fromClass(Optional.class), "get"))
            .zeroOrMore(match(OpcodeMatchers.CHECKCAST.or(OpcodeMatchers.DUP)
                    .or(OpcodeMatchers.ALOAD).or(OpcodeMatchers.ASTORE)))
            .then(opCode(Opcodes.IFNONNULL)
                    .and(CommonMatchers.store(TO_AVOID.write())))
            .zeroOrMore(match(anyInstruction())).compile(QueryParams
                    .params(AbstractInsnNode.class).withIgnores(notAnInstruction())
                    .withDebug(false));

    @Override
    public Predicate<MutationDetails> makeFilter(final KotlinFilterArguments args) {
        // A new predicate is built on each call, limited to methods of args.currentClass().
        return new RegionPredicate(args.currentClass()) {

            @Override
            public List<RegionIndex> computeRegions(final MethodTree method) {
                // Example: INVOKEVIRTUAL Optional.get, CHECKCAST, ASTORE, ALOAD, IFNONNULL
                // matches, with the IFNONNULL as the region. If a method call sits between get and
                // the test, no region is made for that test. No earlier null check is needed for a
                // match.
                return run(NULL_CHECKS, method, TO_AVOID, TO_AVOID).collect(
                        Collectors.toList());
            }
        };
    }

}
