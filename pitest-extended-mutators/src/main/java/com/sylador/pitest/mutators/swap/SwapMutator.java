/*
 * Lets a mutator be defined by a map from called method to replacement method, plus a name. create
 * wraps the method's visitor in a SwapCallVisitor over targets(), which is called anew for each
 * method visited.
 */
package com.sylador.pitest.mutators.swap;

import com.sylador.pitest.mutators.MethodLocation;

import java.util.Map;

import org.pitest.mutationtest.engine.gregor.MethodInfo;
import org.pitest.mutationtest.engine.gregor.MethodMutatorFactory;
import org.pitest.mutationtest.engine.gregor.MutationContext;
import org.pitest.reloc.asm.MethodVisitor;

public interface SwapMutator extends MethodMutatorFactory {

    Map<MethodLocation, MethodLocation> targets();

    default MethodVisitor create(MutationContext context,
                                 MethodInfo methodInfo,
                                 MethodVisitor methodVisitor) {
        return new SwapCallVisitor(context, methodVisitor, targets(), this);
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
