/*
 * Offers a mutation for every method call whose last two parameters have the same erased type: it
 * swaps those two arguments on the operand stack just before the call. The call itself is always
 * emitted unchanged. When the mutation is selected, only the swap instructions are added ahead of
 * it.
 */
package com.sylador.pitest.mutators.swap.parameters;

import com.sylador.pitest.mutators.MethodLocation;

import java.util.Optional;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationIdentifier;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;
import org.pitest.reloc.asm.Opcodes;
import org.pitest.reloc.asm.Type;

class ParamSwapVisitor extends MethodVisitor {

    private final MethodMutatorFactory factory;
    private final MutationContext context;

    ParamSwapVisitor(MutationContext context, MethodVisitor writer,
                     MethodMutatorFactory factory) {
        super(Opcodes.ASM9, writer);
        this.factory = factory;
        this.context = context;
    }

    // Swaps the two topmost stack values, both of the given type
    private static void swap(final MethodVisitor mv, final Type type) {
        if (type.getSize() == 1) {
            mv.visitInsn(Opcodes.SWAP);
        } else {
            // A long or double takes two stack slots. With stack a, b, DUP2_X2 gives b, a, b, and
            // POP2 then leaves b, a.
            mv.visitInsn(Opcodes.DUP2_X2);
            mv.visitInsn(Opcodes.POP2);
        }
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc, final boolean itf) {
        final MethodLocation location = MethodLocation.location(ClassName.fromString(owner), name, desc);
        final Type[] params = Type.getArgumentTypes(desc);

        Optional<SwapIndices> maybeSwappable = findSwappableParams(params);

        if (maybeSwappable.isPresent()) {
            createMutation(location, params, maybeSwappable.get());
        }

        mv.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    private void createMutation(MethodLocation location, Type[] params, SwapIndices indices) {

        final MutationIdentifier newId = context.registerMutation(factory, "swapped parameters " + indices.first() + " and " + indices.second() + " in call to " + describe(location));
        if (context.shouldMutate(newId)) {
            swap(mv, params[indices.first() - 1]);
        }
    }

    /**
     * Also used by JunkParamSwapInterceptor, so both agree on which pair was swapped. Only the
     * final two parameters are considered: (int, String, String) gives positions 2 and 3, while
     * (String, String, int) and single-parameter calls give none.
     */
    public static Optional<SwapIndices> findSwappableParams(Type[] params) {
        if (params.length > 1 && params[params.length-2].equals(params[params.length-1])) {
            return Optional.of(new SwapIndices(params.length - 1, params.length));
        }
        return Optional.empty();
    }

    private String describe(MethodLocation location) {
        return location.methodName();
    }
}
