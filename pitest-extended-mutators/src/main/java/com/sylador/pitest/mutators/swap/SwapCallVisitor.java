/*
 * Rewrites method call instructions as they pass through to the next visitor. Each call's owner,
 * name and descriptor are looked up in a map of target locations. A matching call becomes a
 * candidate mutation and, when that mutation is selected, is emitted as a call to the mapped
 * location instead. Calls with no entry pass through untouched.
 */
package com.sylador.pitest.mutators.swap;

import com.sylador.pitest.mutators.MethodLocation;

import java.util.Map;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.MutationIdentifier;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;
import org.pitest.reloc.asm.Opcodes;

class SwapCallVisitor extends MethodVisitor {

    private final Map<MethodLocation, MethodLocation> targets;

    private final MethodMutatorFactory factory;
    private final MutationContext context;


    SwapCallVisitor(MutationContext context, MethodVisitor writer, Map<MethodLocation, MethodLocation> targets, MethodMutatorFactory factory) {
        super(Opcodes.ASM9, writer);
        this.targets = targets;
        this.factory = factory;
        this.context = context;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        final MethodLocation location = MethodLocation.location(ClassName.fromString(owner), name, desc);

        final MethodLocation replacement = targets.get(location);

        // Registration happens for every matching call, but only the mutation chosen by
        // shouldMutate is applied. The original opcode and interface flag are reused, so the
        // replacement must be invokable the same way as the call it replaces.
        if (replacement != null) {

            MutationIdentifier newId = context.registerMutation(factory, "swapped call to " + describe(location) + " for " + describe(replacement));

            if (context.shouldMutate(newId)) {
                mv.visitMethodInsn(opcode, replacement.className().asInternalName(), replacement.methodName(), replacement.methodDesc(), itf);
                return;
            }
        }

        mv.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    private String describe(MethodLocation location) {
        return location.methodName();
    }
}
