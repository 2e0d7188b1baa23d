/*
 * Builds a mutation filter from instruction regions that cover the coroutine machinery the Kotlin
 * compiler emits for suspend functions. Only methods whose last parameter is a
 * kotlin.coroutines.Continuation, or methods named invokeSuspend, are scanned; every other method
 * gets no regions. Seven instruction-sequence queries look for the state-machine jump table, label
 * and L$ field stores, suspension checks, Result unwrapping, helper calls and state-object
 * construction. Each query records its boundary instructions in the shared START and END slots.
 * Only the state-construction query runs with a context seeded with the method name, which it
 * turns into a state class name passed on through STATE_CLASS_NAME.
 */
package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.regions.RegionIndex;
import com.sylador.pitest.kotlin.regions.RegionPredicate;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.pitest.bytecode.analysis.InstructionMatchers;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.reloc.asm.Type;
import org.pitest.sequence.Context;
import org.pitest.sequence.Match;
import org.pitest.sequence.QueryParams;
import org.pitest.sequence.QueryStart;
import org.pitest.sequence.Result;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;
import org.pitest.sequence.SlotRead;
import org.pitest.sequence.SlotWrite;

public class SuspendFunctionInterceptor implements KotlinFilter {


    /**
     * Holds the scanned method's name; computeRegions seeds it only for STATE_CONSTRUCTION, so
     * every other query leaves it empty.
     */
    private static final Slot<String> CURRENT_METHOD = Slot.create(String.class);
    /**
     * Written by newStateObject with the class created by NEW and read by constructs, so the
     * matched constructor call must belong to that same class.
     */
    private static final Slot<String> STATE_CLASS_NAME = Slot.create(String.class);
    /**
     * Boundary instructions of a match; computeRegions decides per query whether a region spans
     * START to END, uses one slot for both ends, or uses each slot separately.
     */
    private static final Slot<AbstractInsnNode> START = Slot.create(AbstractInsnNode.class);
    private static final Slot<AbstractInsnNode> END = Slot.create(AbstractInsnNode.class);

    /**
     * Spans from a PUTFIELD into an L$ field, through the loads, small constants and further L$
     * stores that follow, to the PUTFIELD into label, which must be followed by a method call;
     * START is the first store and END is the label store.
     */
    private final SequenceMatcher<AbstractInsnNode> CONTINUATION_FIELDS = QueryStart.any(AbstractInsnNode.class)
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(OpcodeMatchers.PUTFIELD.and(isContinuationField()).and(recordPoint(START)))
            .zeroOrMore(QueryStart.match(loadOrConstant().or(isContinuationField())))
            .then(OpcodeMatchers.PUTFIELD.and(isLabelField()).and(recordPoint(END)))
            .then(InstructionMatchers.isA(MethodInsnNode.class))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                    .withIgnores(InstructionMatchers.notAnInstruction()).withDebug(false));

    /**
     * Operands allowed between the field stores: object, int and long loads, and the constants 0
     * to 5 pushed by ICONST_0 through ICONST_5.
     */
    private Match<AbstractInsnNode> loadOrConstant() {
        return OpcodeMatchers.ALOAD.or(OpcodeMatchers.ILOAD).or(OpcodeMatchers.LLOAD)
                .or(OpcodeMatchers.ICONST_0).or(OpcodeMatchers.ICONST_1)
                .or(OpcodeMatchers.ICONST_2).or(OpcodeMatchers.ICONST_3)
                .or(OpcodeMatchers.ICONST_4).or(OpcodeMatchers.ICONST_5);
    }

    /**
     * Takes the span from an ALOAD, recorded as START, to a TABLESWITCH, recorded as END, which is
     * the shape of a jump table on a coroutine's state.
     */
    private final SequenceMatcher<AbstractInsnNode> CONTINUATION_STATE_MACHINE = QueryStart.any(AbstractInsnNode.class)
            .then(OpcodeMatchers.ALOAD.and(recordPoint(START)))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(OpcodeMatchers.TABLESWITCH.and(recordPoint(END)))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                    .withIgnores(InstructionMatchers.notAnInstruction()).withDebug(false));

    /**
     * Matches a label store followed by a method call, DUP, ALOAD and a conditional jump, ignoring
     * labels between them; START is the label PUTFIELD and END is the jump, and runDiscrete turns
     * these into two single-instruction regions.
     */
    static final SequenceMatcher<AbstractInsnNode> CONTINUATION_CALL = QueryStart
            .any(AbstractInsnNode.class)
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(OpcodeMatchers.PUTFIELD.and(isLabelField()).and(recordPoint(START)))
            .then(InstructionMatchers.isA(MethodInsnNode.class))
            .then(OpcodeMatchers.DUP)
            .then(OpcodeMatchers.ALOAD)
            .then(InstructionMatchers.aConditionalJump().and(recordPoint(END)))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                    .withIgnores(InstructionMatchers.notAnInstruction().or(InstructionMatchers.isA(LabelNode.class)))
                    .withDebug(false));

    /**
     * Matches a call to Result.exceptionOrNull-impl followed by DUP and IFNULL, which bounds the
     * null test on that call's result.
     */
    static final SequenceMatcher<AbstractInsnNode> EXCEPTION_OR_NULL = QueryStart
            .any(AbstractInsnNode.class)
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(InstructionMatchers
                    .methodCallTo(ClassName.fromString("kotlin/Result"), "exceptionOrNull-impl").and(recordPoint(START)))
            .then(OpcodeMatchers.DUP)
            .then(OpcodeMatchers.IFNULL.and(recordPoint(END)))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                    .withIgnores(InstructionMatchers.notAnInstruction().or(InstructionMatchers.isA(LabelNode.class)))
                    .withDebug(false));

    /**
     * Matches a NEW of a class whose name contains '$' plus the scanned method's name, then a
     * later INVOKESPECIAL constructor of that same class whose last parameter is a Continuation.
     */
    static final SequenceMatcher<AbstractInsnNode> STATE_CONSTRUCTION = QueryStart
            .any(AbstractInsnNode.class)
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(OpcodeMatchers.NEW
                    .and(newStateObject(CURRENT_METHOD.read(), STATE_CLASS_NAME.write()).and(recordPoint(START))))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(OpcodeMatchers.INVOKESPECIAL
                    .and(constructs(STATE_CLASS_NAME.read()).and(recordPoint(END))))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                    .withIgnores(InstructionMatchers.notAnInstruction().or(InstructionMatchers.isA(LabelNode.class)))
                    .withDebug(false));

    /**
     * Matches a call to IntrinsicsKt.getCOROUTINE_SUSPENDED followed by a conditional jump,
     * ignoring labels in between.
     */
    static final SequenceMatcher<AbstractInsnNode> SUSPEND_CHECK = QueryStart
            .any(AbstractInsnNode.class)
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .then(InstructionMatchers
                    .methodCallTo(ClassName.fromString("kotlin/coroutines/intrinsics/IntrinsicsKt"), "getCOROUTINE_SUSPENDED")
                    .and(recordPoint(START)))
            .then(InstructionMatchers.aConditionalJump().and(recordPoint(END)))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                    .withIgnores(InstructionMatchers.notAnInstruction().or(InstructionMatchers.isA(LabelNode.class)))
                    .withDebug(false));

    /**
     * Records a call to ResultKt.throwOnFailure or IntrinsicsKt.intercepted in START;
     * computeRegions uses START for both ends, so only the call itself is covered.
     */
    static final SequenceMatcher<AbstractInsnNode> SCAFFOLD_METHODS = QueryStart
            .any(AbstractInsnNode.class)
            .then(throwOnFailure().or(intercepted()).and(recordPoint(START)))
            .zeroOrMore(QueryStart.match(InstructionMatchers.anyInstruction()))
            .compile(QueryParams.params(AbstractInsnNode.class)
                    .withIgnores(InstructionMatchers.notAnInstruction()).withDebug(false));

    private static Match<AbstractInsnNode> newStateObject(SlotRead<String> read, SlotWrite<String> write) {
        return (context, given) -> {
            if (given instanceof TypeInsnNode) {
                TypeInsnNode call = (TypeInsnNode) given;
                // Example: for a method named fetch the stub is "$fetch", so a NEW of
                // com/app/Repo$fetch$1 matches and that name is stored for constructs; with no
                // method name stored, the stub becomes "$__NO_MATCH".
                String methodStub = "$" + context.retrieve(read).orElse("__NO_MATCH");
                if (call.desc.contains(methodStub)) {
                    // The NEW opcode is also required because TypeInsnNode covers other type
                    // instructions as well, such as CHECKCAST, INSTANCEOF and ANEWARRAY.
                    return Result.result(call.getOpcode() == Opcodes.NEW,
                            context.store(write, call.desc));
                }
            }
            return Result.result(false, context);
        };
    }

    private static Match<AbstractInsnNode> constructs(SlotRead<String> read) {
        return (context, given) -> {
            if (given instanceof MethodInsnNode) {
                MethodInsnNode call = (MethodInsnNode) given;
                // An unset slot yields an empty owner, which no JVM internal class name equals.
                String owner = context.retrieve(read).orElse("");
                boolean match = call.name.equals("<init>")
                        && call.owner.equals(owner)
                        && isContinuationMethod(call.desc);
                return Result.result(match, context);
            }
            return Result.result(false, context);
        };
    }

    private static boolean isContinuationMethod(String desc) {
        // Example: (Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object; gives
        // true, while ()V has no arguments and gives false; the length test runs before indexing
        // the last argument.
        Type[] args = Type.getArgumentTypes(desc);
        return args.length != 0 && args[args.length - 1].equals(Type.getObjectType("kotlin/coroutines/Continuation"));
    }

    private static Match<AbstractInsnNode> isLabelField() {
        // Accepts the field named label on an owner whose name contains '$', such as a generated
        // continuation class.
        return CommonMatchers.field(owner -> owner.contains("$"), name -> name.equals("label"));
    }

    private Match<AbstractInsnNode> isContinuationField() {
        // Accepts fields named L$0, L$1 and so on, on owners whose name contains '$'.
        return CommonMatchers.field(owner -> owner.contains("$"), name -> name.startsWith("L$"));
    }

    private static Match<AbstractInsnNode> throwOnFailure() {
        return InstructionMatchers
                .methodCallTo(
                        ClassName.fromString("kotlin/ResultKt"), "throwOnFailure");
    }

    private static Match<AbstractInsnNode> intercepted() {
        return InstructionMatchers
                .methodCallTo(
                        ClassName.fromString("kotlin/coroutines/intrinsics/IntrinsicsKt"), "intercepted");
    }

    private static Match<AbstractInsnNode> recordPoint(Slot<AbstractInsnNode> slot) {
        // Stores the matched instruction in the slot so that computeRegions can read the region
        // boundary after a match.
        return InstructionMatchers.writeNodeToSlot(slot.write(), AbstractInsnNode.class);
    }

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return new RegionPredicate(args.currentClass()) {
            @Override
            public List<RegionIndex> computeRegions(MethodTree method) {
                // Either test admits a method: a trailing Continuation parameter picks up suspend
                // functions themselves, and the name invokeSuspend picks up the generated
                // state-machine body.
                if (isContinuationMethod(method.rawNode().desc) || isInvokeSuspend(method)) {
                    // Only STATE_CONSTRUCTION receives this context; the other queries run without
                    // the method name.
                    Context context = Context.start(false).store(CURRENT_METHOD.write(), method.rawNode().name);
                    // The seven region streams are concatenated in order into one list, and
                    // overlapping regions are all kept.
                    return Stream.of(
                            run(CONTINUATION_STATE_MACHINE, method, START, END),
                            runDiscrete(CONTINUATION_CALL, method, START, END),
                            run(SCAFFOLD_METHODS, method, START, START),
                            run(SUSPEND_CHECK, method, START, END),
                            run(CONTINUATION_FIELDS, method, START, END),
                            run(EXCEPTION_OR_NULL, method, START, END),
                            run(context, STATE_CONSTRUCTION, method, START, END))
                        .flatMap(s -> s).collect(Collectors.toList());
                }
                return Collections.emptyList();
            }

            // Runs the matcher twice, once for each slot, so each boundary instruction gets a
            // region of its own rather than one region spanning the instructions between them.
            private Stream<RegionIndex> runDiscrete(SequenceMatcher<AbstractInsnNode> matcher, MethodTree method, Slot<AbstractInsnNode> first, Slot<AbstractInsnNode> second) {
                return Stream.concat(
                        run(matcher, method, first, first),
                        run(matcher, method, second, second));
            }

            private boolean isInvokeSuspend(MethodTree method) {
                return method.rawNode().name.equals("invokeSuspend");
            }
        };
    }
}
