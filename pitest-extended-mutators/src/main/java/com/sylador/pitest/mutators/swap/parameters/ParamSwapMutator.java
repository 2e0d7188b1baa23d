/*
 * Single-constant factory that wraps each method's visitor in a ParamSwapVisitor. Its id, the
 * enum's class name, is what JunkParamSwapInterceptor compares against to recognise parameter-swap
 * mutants.
 */
package com.sylador.pitest.mutators.swap.parameters;

import org.pitest.mutationtest.engine.gregor.MethodInfo;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;

public enum ParamSwapMutator implements MethodMutatorFactory {

    SWAP_PARAMS;


    @Override
    public MethodVisitor create(MutationContext context,
                                MethodInfo methodInfo,
                                MethodVisitor methodVisitor) {
        return new ParamSwapVisitor(context, methodVisitor, this);
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getGloballyUniqueId() {
        return getClass().getName();
    }

}
