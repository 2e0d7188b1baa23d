/*
 * Removes conditional-jump mutants that fall inside the bytecode Kotlin emits for an as? cast.
 * SAFE_CAST finds the run INSTANCEOF, IFEQ, ALOAD, CHECKCAST, GOTO, ACONST_NULL, and records the
 * INSTANCEOF in START and the ACONST_NULL in END. makeFilter turns each such span into a region,
 * and drops a mutant only when its instruction is a conditional jump and it lies in one of those
 * regions.
 */
package com.sylador.pitest.kotlin.filters;

import static org.pitest.bytecode.analysis.InstructionMatchers.aConditionalJump;
import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.isA;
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
import org.objectweb.asm.tree.LabelNode;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;

/**
 * Filters conditional-jump mutants on the branch of an as? cast: INSTANCEOF, IFEQ, the cast, and
 * null when the instance test fails.
 */
public class SafeCastInterceptor implements KotlinFilter {

    /**
     * Slots the matcher fills with the first and last instruction of a cast; computeRegions hands
     * both to run to bound each region.
     */
    private static final Slot<AbstractInsnNode> START = Slot.create(AbstractInsnNode.class);
    private static final Slot<AbstractInsnNode> END = Slot.create(AbstractInsnNode.class);

    /**
     * Labels, line numbers and frames are ignored, so debug nodes between IFEQ and ALOAD do not
     * break the match; the trailing zeroOrMore lets any code follow the null.
     */
    static final SequenceMatcher<AbstractInsnNode> SAFE_CAST = QueryStart
            .any(AbstractInsnNode.class)
            .then(OpcodeMatchers.INSTANCEOF.and(CommonMatchers.store(START.write())))
            .then(OpcodeMatchers.IFEQ)
            .then(OpcodeMatchers.ALOAD)
            .then(OpcodeMatchers.CHECKCAST)
            .then(OpcodeMatchers.GOTO)
            .then(OpcodeMatchers.ACONST_NULL.and(CommonMatchers.store(END.write())))
            .zeroOrMore(match(anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class).withIgnores(notAnInstruction().or(isA(LabelNode.class))));

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        // Both conditions must hold, so a jump mutant outside any cast is kept, and so is a
        // non-jump mutant inside one, such as a mutant on the CHECKCAST.
        return MutationMatchers.mutatedInstructionMatches(aConditionalJump(), args)
                .and(new RegionPredicate(args.currentClass()) {
                    @Override
                    public List<RegionIndex> computeRegions(MethodTree method) {
                        // Regions are computed per method, each spanning from the INSTANCEOF held
                        // in START to the ACONST_NULL held in END.
                        return run(SAFE_CAST, method, START, END).collect(Collectors.toList());
                    }
                });
    }
}
