/*
 * Swaps a method's returned object for a static field typed as the owner class: apply emits the
 * replacement bytecode, describe labels the mutation, and equivalent matches instructions that
 * already load that same field.
 */
package com.sylador.pitest.kotlin.mutators.returns;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.pitest.bytecode.analysis.OpcodeMatchers;
import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.engine.gregor.MethodInfo;
import org.pitest.reloc.asm.MethodVisitor;
import org.pitest.reloc.asm.Opcodes;
import org.pitest.sequence.Context;
import org.pitest.sequence.Match;
import org.pitest.sequence.Result;

public class StaticFieldReplacement implements Replacement {

	private final ClassName owner;
	private final String field;

	StaticFieldReplacement(ClassName owner, String field) {
		this.owner = owner;
		this.field = field;
	}

	public void apply(final int opCode, final MethodVisitor mv) {
		// drop the original return value and return the static field instead
		mv.visitInsn(Opcodes.POP);
		// The descriptor is built from the owner itself, so the field must have the owner's own
		// type; for owner com/a/Unit and field INSTANCE the descriptor is Lcom/a/Unit;.
		mv.visitFieldInsn(Opcodes.GETSTATIC, owner.asInternalName(), field, "L" + owner.asInternalName() + ";");
		mv.visitInsn(Opcodes.ARETURN);
	}

	public String describe(final int opCode, final MethodInfo methodInfo) {
		return "replaced return value with " + this.owner.getNameWithoutPackage() + " for "
				+ methodInfo.getDescription();
	}

	@Override
	public Match<AbstractInsnNode> equivalent() {
		return OpcodeMatchers.GETSTATIC.and(isField(this.owner.asInternalName(), this.field));
	}

	private Match<AbstractInsnNode> isField(String owner, String field) {
		return (c, n) -> {
			// Compares the owner by internal slash-separated name and the field by name only,
			// ignoring the descriptor; the cast assumes n is a field instruction.
			return Result.result(((FieldInsnNode) n).owner.equals(owner) && ((FieldInsnNode) n).name.equals(field), c);
		};
	}

}
