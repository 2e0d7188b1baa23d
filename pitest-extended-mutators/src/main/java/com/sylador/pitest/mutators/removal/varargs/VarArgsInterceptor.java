/*
 * Removes varargs mutants that would be junk, keeping all other mutants. A mutant is junk when the
 * array passed to the call appears empty, or when the called method is not declared varargs. The
 * varargs flag is read from the owner's bytecode through the given ClassByteArraySource, and the
 * result is cached per called method in varArgsMethods for the life of this interceptor.
 */
package com.sylador.pitest.mutators.removal.varargs;

import com.sylador.pitest.AnalysingInterceptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.classinfo.ClassByteArraySource;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.MutationDetails;

public class VarArgsInterceptor extends AnalysingInterceptor {

    private final ClassByteArraySource source;
    /**
     * Caches each called method's varargs flag, keyed by owner, name and descriptor, so each
     * owner's bytes are loaded and parsed at most once per method.
     */
    private final Map<Location, Boolean> varArgsMethods = new HashMap<>();

    public VarArgsInterceptor(ClassByteArraySource source) {
        this.source = source;
    }

    @Override
    public Stream<MutationDetails> intercept(Collection<MutationDetails> mutants) {
        return mutants.stream()
                .filter(isJunkVarargsMutant().negate());
    }

    private Predicate<MutationDetails> isJunkVarargsMutant() {
        // isFor is tested first, so isJunk and its cast run only for VARARGS mutants.
        return mutant -> isFor(VarargsMutator.VARARGS).test(mutant) && isJunk(mutant); 
    }

    private boolean isJunk(MutationDetails mutant) {

        MethodTree method = mutatedMethod(mutant);

        // Relies on the mutant's index pointing at the method call instruction; any other
        // instruction type would make this cast fail.
        MethodInsnNode call = (MethodInsnNode) method.instruction(mutant.getInstructionIndex());

        Location loc = Location.location(ClassName.fromString(call.owner), call.name, call.desc);

        // The empty-array check runs first, so the owner class is loaded only when the array looks
        // non-empty.
        return arrayIsEmpty(mutant, method) || !isVarArgs(loc);
    }

    private boolean arrayIsEmpty(MutationDetails mutant, MethodTree method) {

        // With no earlier instruction there is no array store to see, so the array is treated as
        // empty.
        if (mutant.getInstructionIndex() == 0) {
            return true;
        }

        // The array counts as empty unless the instruction just before the call stores into an
        // array; a store into a local variable does not count. For example, f(a, b) ends with an
        // AASTORE into the array, while a call passing a freshly created empty array does not.
        return !isArrayStore(method.instructions()
                .get(mutant.getInstructionIndex() - 1)
                .getOpcode());
    }

    /**
     * Covers all eight typed array-store opcodes, so arrays of objects and of every primitive
     * element type are recognised.
     */
    private boolean isArrayStore(int opcode) {
        switch (opcode) {
            case Opcodes.AASTORE:
            case Opcodes.BASTORE:
            case Opcodes.CASTORE:
            case Opcodes.SASTORE:
            case Opcodes.FASTORE:
            case Opcodes.DASTORE:
            case Opcodes.LASTORE:
            case Opcodes.IASTORE:
                return true;
            default:
                return false;
        }
    }

    private boolean isVarArgs(Location loc) {
        return varArgsMethods.computeIfAbsent(loc, this::analyseIsVarArgs);
    }

    private boolean analyseIsVarArgs(Location loc) {

        // Parses the owner class named in the call instruction, which may be a library class
        // rather than the class under mutation.
        ClassTree owner = ClassTree.fromBytes(source.getBytes(loc.getClassName().asInternalName()).get());

        // A method not found in the owner's own bytecode gives false, so such calls count as
        // non-varargs and are filtered out.
        return owner.method(loc).map(m -> (m.rawNode().access & Opcodes.ACC_VARARGS) != 0)
                .orElse(false);
    }

}
