package com.sylador.pitest.mutators.removal;

import com.sylador.pitest.mutators.MethodLocation;

import java.util.List;

import org.pitest.mutationtest.engine.gregor.MethodInfo;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;

/**
 * Mutator that removes calls to its targets. Each target returns the type it is called on, so the
 * receiver stands in for the call's result.
 */
public interface RemovalMutator extends MethodMutatorFactory {

    List<MethodLocation> targets();

    default MethodVisitor create(MutationContext context,
                                 MethodInfo methodInfo,
                                 MethodVisitor methodVisitor) {
        return new RemovalCallVisitor(context, methodVisitor, targets(), this);
    }

    default String getName() {
        return name();
    }

    @Override
    default String getGloballyUniqueId() {
        return getClass().getName();
    }

    String name();

}
