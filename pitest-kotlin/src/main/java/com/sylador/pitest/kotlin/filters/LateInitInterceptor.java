package com.sylador.pitest.kotlin.filters;

import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.isA;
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
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;

/**
 * Filters the generated lateinit check: the null test of the field up to the call that throws
 * UninitializedPropertyAccessException (and, in a getter, the null return after it).
 */
public class LateInitInterceptor implements KotlinFilter {

    private static final Slot<AbstractInsnNode> START = Slot.create(AbstractInsnNode.class);
    private static final Slot<AbstractInsnNode> END = Slot.create(AbstractInsnNode.class);

    static final SequenceMatcher<AbstractInsnNode> LATE_INIT_CHECK = QueryStart
            .any(AbstractInsnNode.class)
            .then(OpcodeMatchers.IFNULL.or(OpcodeMatchers.IFNONNULL).and(CommonMatchers.store(START.write())))
            .zeroOrMore(match(OpcodeMatchers.ARETURN.or(OpcodeMatchers.POP).or(isA(LdcInsnNode.class))))
            .then(methodCallTo(InstrinsicsInterceptor.INTRINSICS, "throwUninitializedPropertyAccessException")
                    .and(CommonMatchers.store(END.write())))
            .zeroOrMore(match(OpcodeMatchers.ACONST_NULL.or(OpcodeMatchers.ARETURN).and(CommonMatchers.store(END.write()))))
            .zeroOrMore(match(anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class).withIgnores(notAnInstruction().or(isA(LabelNode.class))));

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return new RegionPredicate(args.currentClass()) {
            @Override
            public List<RegionIndex> computeRegions(MethodTree method) {
                return run(LATE_INIT_CHECK, method, START, END).collect(Collectors.toList());
            }
        };
    }
}
