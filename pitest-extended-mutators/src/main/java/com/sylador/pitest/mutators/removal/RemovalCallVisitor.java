/*
 * Sits in front of a method writer and checks each method call against the targets. A matching
 * call is registered as a mutant, and when that mutant is the one being produced the call is
 * dropped. Every other instruction passes through unchanged.
 */
package com.sylador.pitest.mutators.removal;

import com.sylador.pitest.mutators.MethodLocation;

import java.util.List;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationIdentifier;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;
import org.pitest.reloc.asm.Opcodes;
import org.pitest.reloc.asm.Type;

/**
 * Replaces a call to one of the targets by pops of its arguments, leaving the receiver on the
 * stack.
 */
class RemovalCallVisitor extends MethodVisitor {

    private final List<MethodLocation> targets;

    private final MethodMutatorFactory factory;
    private final MutationContext context;

    RemovalCallVisitor(MutationContext context, MethodVisitor writer, List<MethodLocation> targets, MethodMutatorFactory factory) {
        super(Opcodes.ASM9, writer);
        this.targets = targets;
        this.factory = factory;
        this.context = context;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // The key includes the descriptor, so an overload with a different signature does not
        // match.
        final MethodLocation location = MethodLocation.location(ClassName.fromString(owner), name, desc);

        if (targets.contains(location)) {
            // Registered for every matching call site, whether or not it is mutated, so each call
            // site gets its own mutant id.
            MutationIdentifier newId = context.registerMutation(factory, "removed call to " + location.methodName());

            if (context.shouldMutate(newId)) {
                final Type[] args = Type.getArgumentTypes(desc);
                // Pops from the last argument back, because the last argument is on top of the
                // stack; long and double take two slots and need POP2. Example: limit(J) needs a
                // single POP2.
                for (int i = args.length - 1; i >= 0; i--) {
                    mv.visitInsn(args[i].getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
                }
                // Returns without emitting the call.
                return;
            }
        }

        mv.visitMethodInsn(opcode, owner, name, desc, itf);
    }
}
