package com.sylador.pitest.kotlin.filters;

import java.util.function.Predicate;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.pitest.classinfo.ClassName;
import org.pitest.sequence.Match;
import org.pitest.sequence.Result;
import org.pitest.sequence.SlotWrite;

public class CommonMatchers {

    /**
     * Always succeeds and records the current node.
     */
    public static Match<AbstractInsnNode> store(SlotWrite<AbstractInsnNode> slot) {
        return (context, given) -> Result.result(true, context.store(slot, given));
    }

    public static Match<AbstractInsnNode> aNew(ClassName type) {
        return (context, given) -> Result.result(given.getOpcode() == Opcodes.NEW
                && ((TypeInsnNode) given).desc.equals(type.asInternalName()), context);
    }

    public static Match<AbstractInsnNode> field(Predicate<String> owner, Predicate<String> name) {
        return (context, given) -> Result.result(given instanceof FieldInsnNode
                && owner.test(((FieldInsnNode) given).owner)
                && name.test(((FieldInsnNode) given).name), context);
    }
}
