/*
 * Removes parameter-swap mutants judged useless before they are run, and leaves every other mutant
 * untouched. A mutant counts as junk in three cases: the called method's name is in a fixed set of
 * symmetric names, the two instructions just before the call push the same value, or the called
 * method's generic signature gives the swapped parameters different type arguments. The call is
 * found in the current class through the mutant's location and instruction index. The call's owner
 * class is read from the byte source for the generic check.
 */
package com.sylador.pitest.mutators.swap.parameters;

import com.sylador.pitest.AnalysingInterceptor;
import com.sylador.pitest.mutators.SignatureTokenizer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.classinfo.ClassByteArraySource;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.reloc.asm.Type;

class JunkParamSwapInterceptor extends AnalysingInterceptor {

    /**
     * Matched by method name alone, for any owner. Swapping the last two arguments of such calls
     * is assumed not to change the result, as with equals(a, b) versus equals(b, a).
     */
    private static final Set<String> COMMUTATIVE = new HashSet<>(Arrays.asList("equals", "add", "addExact", "min", "max", "of", "deepEquals"));

    private final ClassByteArraySource source;

    public JunkParamSwapInterceptor(ClassByteArraySource source) {
        this.source = source;
    }

    @Override
    public Stream<MutationDetails> intercept(Collection<MutationDetails> mutants) {
        return mutants.stream()
                .filter(isJunkParamSwapMutant().negate());
    }

    private Predicate<MutationDetails> isJunkParamSwapMutant() {
        return mutant -> isAParamSwapMutant(mutant) && isJunk(mutant);
    }

    private boolean isJunk(MutationDetails mutant) {
        // The method is looked up in the class under analysis by the mutant's location, and the
        // instruction at the mutant's index is cast to a call.
        final MethodTree method = currentClass.method(mutant.getId().getLocation()).get();
        final MethodInsnNode call = (MethodInsnNode) method.instruction(mutant.getInstructionIndex());
        return nameSuggestsEquivalence(call.name)
                || isEquivalent(call, method)
                || paramsHaveMismatchedGenerics(call);
    }

    private boolean nameSuggestsEquivalence(String name) {
        return COMMUTATIVE.contains(name);
    }

    private boolean isEquivalent(MethodInsnNode call, MethodTree method) {
        final int callIndex = method.instructions().indexOf(call);
        // When each of the last two arguments is pushed by a single instruction, these two
        // instructions are the ones that load them. Identical loads mean the swap leaves the stack
        // unchanged.
        return match(method.instruction(callIndex - 1), method.instruction(callIndex - 2));
    }

    /**
     * Instructions match only if they have the same class and opcode and, for local, int and
     * constant loads, the same operand; field reads and calls must name the same member. Any other
     * kind matches on class and opcode alone.
     */
    private boolean match(AbstractInsnNode op1, AbstractInsnNode op2) {
        if (op1.getClass() != op2.getClass()) {
            return false;
        }
        if (op1.getOpcode() != op2.getOpcode()) {
            return false;
        }

        if (op1 instanceof VarInsnNode) {
            return ((VarInsnNode) op1).var == ((VarInsnNode) op2).var;
        }
        if (op1 instanceof IntInsnNode) {
            return ((IntInsnNode) op1).operand == ((IntInsnNode) op2).operand;
        }
        if (op1 instanceof LdcInsnNode) {
            return ((LdcInsnNode) op1).cst.equals(((LdcInsnNode) op2).cst);
        }
        if (op1 instanceof FieldInsnNode) {
            return ((FieldInsnNode) op1).owner.equals(((FieldInsnNode) op2).owner)
                    && ((FieldInsnNode) op1).name.equals(((FieldInsnNode) op2).name);
        }
        if (op1 instanceof MethodInsnNode) {
            return ((MethodInsnNode) op1).owner.equals(((MethodInsnNode) op2).owner)
                    && ((MethodInsnNode) op1).name.equals(((MethodInsnNode) op2).name)
                    && ((MethodInsnNode) op1).desc.equals(((MethodInsnNode) op2).desc);
        }

        // For example, two ICONST_1 instructions, which carry no operand, match here.
        return true;
    }

    private boolean paramsHaveMismatchedGenerics(MethodInsnNode call) {
        final Type[] params = Type.getArgumentTypes(call.desc);

        // Present because the mutant was created for this call by the same rule. The first
        // parameter's erased type stands for both, since the rule requires the two types to be
        // equal.
        final SwapIndices swappable = ParamSwapVisitor.findSwappableParams(params).get();
        final Type paramType = params[swappable.first() - 1];

        if (paramType.getSort() != Type.OBJECT) {
            return false;
        }

        // Generic type arguments are erased from the call descriptor and are visible only in the
        // owner's signature attribute. For example, m(List<String>, List<Integer>) has two equal
        // List parameters but different signature tokens, so its swap is filtered out.
        final ClassTree ownerTree = ClassTree.fromBytes(source.getBytes(call.owner).get());

        final Optional<MethodTree> called = findMethod(call, ownerTree);

        if (called.isPresent() && called.get().rawNode().signature != null) {
            final List<String> fullParamTypes = new SignatureTokenizer().tokeniseParams(called.get().rawNode().signature);

            return !fullParamTypes.get(swappable.firstIndex())
                    .equals(fullParamTypes.get(swappable.secondIndex()));
        }

        // A method not declared in the owner class itself, or one without a generic signature,
        // keeps its mutant.
        return false;
    }

    private Optional<MethodTree> findMethod(MethodInsnNode call, ClassTree ownerTree) {
        return ownerTree.method(Location.location(ClassName.fromString(call.owner), call.name, call.desc));
    }

    private boolean isAParamSwapMutant(MutationDetails mutant) {
        return mutant.getId().getMutator().equals(ParamSwapMutator.SWAP_PARAMS.getGloballyUniqueId());
    }
}
