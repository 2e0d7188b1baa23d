/*
 * Builds a predicate that holds for mutations made by the NULL_RETURNS mutator, except when the
 * mutated method is one whose result some call in the same class passes straight to
 * Intrinsics.checkNotNull. makeFilter first scans every method of the current class, collecting a
 * key for each call followed by DUP and checkNotNull. The predicate then compares the mutated
 * method's own name and descriptor against that set. Keys hold only name and descriptor, so a call
 * to a method of another class with the same name and descriptor also counts.
 */
package com.sylador.pitest.kotlin.filters;

import static org.pitest.bytecode.analysis.InstructionMatchers.anyInstruction;
import static org.pitest.bytecode.analysis.InstructionMatchers.methodCall;
import static org.pitest.bytecode.analysis.InstructionMatchers.methodCallTo;
import static org.pitest.bytecode.analysis.InstructionMatchers.notAnInstruction;
import static org.pitest.bytecode.analysis.OpcodeMatchers.DUP;
import static org.pitest.mutationtest.engine.gregor.mutators.returns.NullReturnValsMutator.NULL_RETURNS;
import static org.pitest.sequence.QueryStart.match;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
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
import org.pitest.sequence.SlotWrite;

public class PrivateNonNullReturnInterceptor implements KotlinFilter {

    /**
     * Holds the name_desc key of the call that opens a match.
     */
    private static final Slot<String> NULLABLE = Slot.create(String.class);

    // Method call whose result is passed to Intrinsics.checkNotNull
    private final SequenceMatcher<AbstractInsnNode> NULLABLE_METHODS = QueryStart
            .any(AbstractInsnNode.class)
            .then(methodCall().and(store(NULLABLE.write()))).then(DUP)
            .then(methodCallTo(ClassName.fromString("kotlin/jvm/internal/Intrinsics"),
                    "checkNotNull"))
            .zeroOrMore(match(anyInstruction())).compile(QueryParams
                    .params(AbstractInsnNode.class).withIgnores(notAnInstruction())
                    .withDebug(false));

    /**
     * Always succeeds and turns whatever node it sees into a key, so it depends on toMethodString
     * receiving a method call node.
     */
    private Match<AbstractInsnNode> store(final SlotWrite<String> write) {
        return (context, n) -> {
            return Result.result(true, context.store(write, toMethodString(n)));
        };
    }

    private String toMethodString(final AbstractInsnNode n) {
        // Throws ClassCastException for any node that is not a MethodInsnNode.
        final MethodInsnNode call = (MethodInsnNode) n;
        // Example: a call to foo with descriptor ()Ljava/lang/String; becomes
        // foo_()Ljava/lang/String;. That is the same form methodAsString builds from a method
        // declaration, so the two can be compared directly.
        return call.name + "_" + call.desc;
    }

    @Override
    public Predicate<MutationDetails> makeFilter(final KotlinFilterArguments args) {

        // Computed once per makeFilter call and shared by every test of the returned predicate.
        final Set<String> canMutate = args.currentClass().methods().stream()
                .flatMap(this::nullCalls).collect(Collectors.toSet());

        // Mutations from any other mutator always give false.
        return m -> m.getId().getMutator()
                .equals(NULL_RETURNS.getGloballyUniqueId())
                && !canMutate.contains(
                        methodAsString(args.currentClass().method(m.getId().getLocation())));
    }

    private Stream<String> nullCalls(final MethodTree methodTree) {

        // Contexts whose slot was never written are dropped. Repeated calls to the same method
        // collapse later in the caller's set.
        return NULLABLE_METHODS.contextMatches(methodTree.instructions(), Context
                .start())
                .stream().map(c -> c.retrieve(NULLABLE.read())).filter(Optional::isPresent)
                .map(Optional::get);

    }

    private String methodAsString(final Optional<MethodTree> methodTree) {

        // When no method matches the location, the key becomes _no_method_. Every real key
        // contains a descriptor starting with '(', so this key is never in canMutate, and the
        // predicate then returns true for a NULL_RETURNS mutation.
        return methodTree
                .map(mt -> mt.rawNode().name + "_" + mt.rawNode().desc).orElse("_no_method_");

    }
}
