/*
 * Removes mutants in the bytecode that inlined buffered-IO helpers leave in the caller. BUFFERING
 * spans from a SIPUSH of 8192 to a later constructor call on a java/io/Buffered* class. CLOSE
 * marks each call to CloseableKt.closeFinally. computeRegions joins both kinds of region for a
 * method, and every mutant inside one is dropped regardless of its mutator. Both matchers write
 * the same START slot.
 */
package com.sylador.pitest.kotlin.filters.extensions;

import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.methodCallTo;
import static org.pitest.bytecode.analysis.InstructionMatchers.notAnInstruction;
import static org.pitest.sequence.QueryStart.match;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.filters.CommonMatchers;
import com.sylador.pitest.kotlin.regions.RegionIndex;
import com.sylador.pitest.kotlin.regions.RegionPredicate;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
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

/**
 * Filters the code the standard library's inline buffered-IO helpers (bufferedReader(),
 * buffered(), use {}) leave on the caller's line: the default buffer size, the wrapping in a
 * Buffered* class when the stream is not one already, and the closeFinally calls.
 */
public class BufferedIOExtensionFilter implements KotlinFilter {

    private static final Slot<AbstractInsnNode> START = Slot.create(AbstractInsnNode.class);
    private static final Slot<AbstractInsnNode> END = Slot.create(AbstractInsnNode.class);

    /**
     * The leading zeroOrMore lets the SIPUSH sit anywhere in the method. The middle one keeps the
     * stream argument and the NEW inside the region. defaultBufferSize casts to IntInsnNode, so it
     * must only be reached after the SIPUSH check passes.
     */
    static final SequenceMatcher<AbstractInsnNode> BUFFERING = QueryStart
            .any(AbstractInsnNode.class)
            .zeroOrMore(match(anyInstruction()))
            .then(OpcodeMatchers.SIPUSH.and(defaultBufferSize()).and(CommonMatchers.store(START.write())))
            .zeroOrMore(match(anyInstruction()))
            .then(OpcodeMatchers.INVOKESPECIAL.and(bufferedConstructor()).and(CommonMatchers.store(END.write())))
            .zeroOrMore(match(anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class).withIgnores(notAnInstruction()));

    /**
     * CLOSE captures only START, which is why computeRegions passes START as both ends. Each such
     * region is the single closeFinally call.
     */
    static final SequenceMatcher<AbstractInsnNode> CLOSE = QueryStart
            .any(AbstractInsnNode.class)
            .zeroOrMore(match(anyInstruction()))
            .then(methodCallTo(ClassName.fromString("kotlin/io/CloseableKt"), "closeFinally")
                    .and(CommonMatchers.store(START.write())))
            .zeroOrMore(match(anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class).withIgnores(notAnInstruction()));

    /**
     * Only the operand 8192 matches. A SIPUSH of any other constant, such as an explicit 4096,
     * starts no region, so its mutants are kept.
     */
    private static Match<AbstractInsnNode> defaultBufferSize() {
        return (c, n) -> Result.result(((IntInsnNode) n).operand == 8192, c);
    }

    /**
     * Any constructor whose owner starts with java/io/Buffered closes a region, so BufferedReader,
     * BufferedWriter and the Buffered streams all count. The cast relies on the INVOKESPECIAL
     * check passing first.
     */
    private static Match<AbstractInsnNode> bufferedConstructor() {
        return (c, n) -> Result.result(((MethodInsnNode) n).name.equals("<init>")
                && ((MethodInsnNode) n).owner.startsWith("java/io/Buffered"), c);
    }

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return new RegionPredicate(args.currentClass()) {
            @Override
            public List<RegionIndex> computeRegions(MethodTree method) {
                // Stream.concat puts the buffering regions first and the close regions after them;
                // overlapping regions are not merged.
                return Stream.concat(run(BUFFERING, method, START, END), run(CLOSE, method, START, START))
                        .collect(Collectors.toList());
            }
        };
    }
}
