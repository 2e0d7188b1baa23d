/*
 * Drops limit-removal mutants from any method that calls iterate or generate on Stream, IntStream,
 * LongStream or DoubleStream before the mutated instruction. Mutants of every other kind pass
 * through unchanged. intercept combines the checks into one predicate. isInfinite scans the
 * earlier instructions of the mutated method, and isCallToIterateOrGenerate tests each one against
 * the two method names and the owner set built once by streams().
 */
package com.sylador.pitest.mutators.removal.stream;

import com.sylador.pitest.AnalysingInterceptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filter which detects {@link Stream#limit(long)} calls which occur after
 * generating an infinite stream.
 */
class InfiniteStreamFilter extends AnalysingInterceptor {

    /**
     * Holds internal, slash-separated class names, the same form as MethodInsnNode.owner, so
     * contains compares them directly.
     */
    private static final Set<String> STREAM_SPECIALISATIONS = streams();

    @Override
    protected Stream<MutationDetails> intercept(Collection<MutationDetails> mutations) {

        // The and short-circuits, so isInfinite runs only for REMOVE_LIMIT mutants; negate keeps
        // every mutant that is not both.
        return mutations.stream()
                .filter(isFor(RemoveLimitMutator.REMOVE_LIMIT)
                .and(this::isInfinite).negate());

    }

    private boolean isInfinite(MutationDetails mutant) {

        // Scans all instructions from the start of the method up to the mutant's index, not only
        // the calls chained before limit. For example, index 5 checks instructions 0 to 4.
        return mutatedMethod(mutant).instructions()
                .stream()
                .limit(mutant.getInstructionIndex())
                .anyMatch(this::isCallToIterateOrGenerate);
    }

    private boolean isCallToIterateOrGenerate(AbstractInsnNode node) {

        // Both the name and the owner must match, so an iterate method on an unrelated class does
        // not count.
        return node instanceof MethodInsnNode
                && generatesInfiniteStream(((MethodInsnNode)node).name)
                && STREAM_SPECIALISATIONS.contains(((MethodInsnNode)node).owner);
    }

    private boolean generatesInfiniteStream(String method) {
        return method.equals("iterate") || method.equals("generate");
    }

    private static Set<String> streams() {
        Set<String> s = new HashSet<>();
        s.add(ClassName.fromClass(Stream.class).asInternalName());
        s.add(ClassName.fromClass(IntStream.class).asInternalName());
        s.add(ClassName.fromClass(LongStream.class).asInternalName());
        s.add(ClassName.fromClass(DoubleStream.class).asInternalName());
        return s;
    }

}
