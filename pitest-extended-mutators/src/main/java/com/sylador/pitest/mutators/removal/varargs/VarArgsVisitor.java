/*
 * Registers a mutation at every method call whose last parameter is a one-dimensional array,
 * whether or not the callee is varargs. When that mutation is active, it inserts bytecode that
 * replaces the array with a copy one element shorter. The original call is always emitted
 * afterwards, so unmutated code passes through unchanged.
 */
package com.sylador.pitest.mutators.removal.varargs;

import com.sylador.pitest.mutators.MethodLocation;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationIdentifier;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;
import org.pitest.reloc.asm.Opcodes;
import org.pitest.reloc.asm.Type;

/**
 * Method visitor which shortens the single-dimension array passed as the last
 * argument of a method call by one element, removing the last varargs argument.
 */
public class VarArgsVisitor extends MethodVisitor {

    private final MethodMutatorFactory factory;

    private final MutationContext context;

    public VarArgsVisitor(final MutationContext context, final MethodVisitor writer, final MethodMutatorFactory factory) {
        super(Opcodes.ASM9, writer);
        this.factory = factory;
        this.context = context;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {

        Type lastArg = getLastArgumentType(desc);

        // Multi-dimensional arrays are skipped, so resizeArray only ever sees arrays whose
        // elements are objects or primitives.
        if (lastArg != null && lastArg.getSort() == Type.ARRAY && !isMultiDimensional(lastArg)) {

            MethodLocation location = MethodLocation.location(ClassName.fromString(owner), name, desc);

            // Registration happens for each matching call even when this mutation is not the one
            // being applied, so every candidate gets an identifier.
            MutationIdentifier newId = context.registerMutation(this.factory,
                    "removed last varargs argument in call to " + location.methodName());

            if (context.shouldMutate(newId)) {
                // copy the array with its length reduced by one
                mv.visitInsn(Opcodes.DUP);
                mv.visitInsn(Opcodes.ARRAYLENGTH);
                mv.visitInsn(Opcodes.ICONST_1);
                mv.visitInsn(Opcodes.ISUB);
                resizeArray(lastArg);
            }

        }

        mv.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }

    private Type getLastArgumentType(String desc) {
        Type[] args = Type.getArgumentTypes(desc);
        // A call with no arguments has nothing to shorten, so null tells the caller to skip it.
        if (args.length == 0) {
            return null;
        }

        return args[args.length - 1];
    }

    private boolean isMultiDimensional(Type type) {
        return type.getDescriptor().startsWith("[[");
    }

    private void resizeArray(Type type) {
        if (type.getElementType().getSort() == Type.OBJECT) {
            String desc = "[Ljava/lang/Object;";
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/util/Arrays", "copyOf", "(" + desc + "I)" + desc, false);
            mv.visitTypeInsn(Opcodes.CHECKCAST, type.getDescriptor());
        } else {
            String desc = type.getDescriptor();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/util/Arrays", "copyOf", "(" + desc + "I)" + desc, false);
        }
    }

}
