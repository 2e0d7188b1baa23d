/*
 * Decides whether two bytecode instructions count as the same for matching repeated code, looking
 * at the opcode and then at a few operands by node kind.
 */
package com.sylador.pitest.kotlin.inlining.smap;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;

public class InstructionComparator implements RoughComparator<AbstractInsnNode> {
    /**
     * When true, line markers are equal only if they carry the same line number.
     */
    final boolean matchLineNumbers;

    public InstructionComparator(boolean matchLineNumbers) {
        this.matchLineNumbers = matchLineNumbers;
    }

    @Override
    public boolean compareRoughly(AbstractInsnNode a, AbstractInsnNode b) {
        // Equal opcodes imply the same ASM node class, which is what makes the casts below hold.
        if (a.getOpcode() != b.getOpcode()) {
            return false;
        }

        // Checked before the -1 case below, which would otherwise accept any two line markers as
        // equal. A line marker never matches a label or frame.
        if (matchLineNumbers && a instanceof LineNumberNode) {
            LineNumberNode nodeA = (LineNumberNode) a;
            return b instanceof LineNumberNode && nodeA.line == ((LineNumberNode) b).line;
        }

        // Labels, frames and, when line numbers are not matched, line markers all have opcode -1
        // and compare equal.
        if (a.getOpcode() == -1) {
            return true;
        }

        if (a instanceof MethodInsnNode) {
            MethodInsnNode aCall = (MethodInsnNode) a;
            MethodInsnNode bCall = (MethodInsnNode) b;
            return aCall.name.equals(bCall.name)
                    && aCall.desc.equals(bCall.desc)
                    && aCall.owner.equals(bCall.owner);
        }
        if (a instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode aCall = (InvokeDynamicInsnNode) a;
            InvokeDynamicInsnNode bCall = (InvokeDynamicInsnNode) b;
            return aCall.name.equals(bCall.name)
                    && aCall.desc.equals(bCall.desc);
        }

        // Only name and descriptor are compared, so the same field name on different owners
        // matches.
        if (a instanceof FieldInsnNode) {
            FieldInsnNode nodeA = (FieldInsnNode) a;
            FieldInsnNode nodeB = (FieldInsnNode) b;
            return nodeA.name.equals(nodeB.name)
                    && nodeA.desc.equals(nodeB.desc);
        }

        if (a instanceof LdcInsnNode) {
            LdcInsnNode aConst = (LdcInsnNode) a;
            LdcInsnNode bConst = (LdcInsnNode) b;
            return aConst.cst.equals(bConst.cst);
        }

        if (a instanceof IntInsnNode) {
            IntInsnNode aConst = (IntInsnNode) a;
            IntInsnNode bConst = (IntInsnNode) b;
            return aConst.operand == bConst.operand;
        }


        // Any other instruction matches on opcode alone, so ILOAD 1 and ILOAD 2, or two jumps to
        // different labels, compare equal.
        return true;

    }
}
