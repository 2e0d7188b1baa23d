/*
 * Mutation factory for removing the last varargs argument. For each method it wraps the writer in
 * a VarArgsVisitor and passes itself in, so mutations are attributed to VARARGS, the constant
 * VarArgsInterceptor filters on.
 */
package com.sylador.pitest.mutators.removal.varargs;

import org.pitest.mutationtest.engine.gregor.MethodInfo;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;

public enum VarargsMutator implements MethodMutatorFactory {
    VARARGS;

    @Override
    public MethodVisitor create(MutationContext context, MethodInfo methodInfo, MethodVisitor methodVisitor) {
        return new VarArgsVisitor(context, methodVisitor, this);
    }

    @Override
    public String getGloballyUniqueId() {
        // The fully qualified class name is the unique id; getName returns the constant name
        // VARARGS.
        return getClass().getName();
    }

    @Override
    public String getName() {
        return name();
    }

}
