/*
 * Removes mutants in the throw an exhaustive when gets for a value that matches no branch.
 * UNMATCHED spans from the NEW of NoWhenBranchMatchedException, held in START, to the first ATHROW
 * after it, held in END. makeFilter drops any mutant whose instruction lies in such a span,
 * whatever its mutator.
 */
package com.sylador.pitest.kotlin.filters;

import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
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
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;

/**
 * Filters the NoWhenBranchMatchedException an exhaustive when throws by default, which no input
 * reaches.
 */
public class UnmatchedWhenFilter implements KotlinFilter {

    private static final Slot<AbstractInsnNode> START = Slot.create(AbstractInsnNode.class);
    private static final Slot<AbstractInsnNode> END = Slot.create(AbstractInsnNode.class);

    /**
     * The zeroOrMore of non-ATHROW instructions cannot consume an ATHROW, so END stops at the
     * first one after the NEW. This puts the constructor's arguments and its INVOKESPECIAL inside
     * the region.
     */
    static final SequenceMatcher<AbstractInsnNode> UNMATCHED = QueryStart
            .any(AbstractInsnNode.class)
            .then(CommonMatchers.aNew(ClassName.fromString("kotlin/NoWhenBranchMatchedException"))
                    .and(CommonMatchers.store(START.write())))
            .zeroOrMore(match(OpcodeMatchers.ATHROW.negate()))
            .then(OpcodeMatchers.ATHROW.and(CommonMatchers.store(END.write())))
            .zeroOrMore(match(anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class).withIgnores(notAnInstruction()));

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        // Unlike the safe-cast filter, no mutator check is made, so every mutant in the region
        // goes, including a ConstructorCallMutator mutant on the exception's creation.
        return new RegionPredicate(args.currentClass()) {
            @Override
            public List<RegionIndex> computeRegions(MethodTree method) {
                return run(UNMATCHED, method, START, END).collect(Collectors.toList());
            }
        };
    }
}
