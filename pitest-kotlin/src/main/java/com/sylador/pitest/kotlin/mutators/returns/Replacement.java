package com.sylador.pitest.kotlin.mutators.returns;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.pitest.sequence.Match;

/**
 * A value a return is replaced with.
 */
public interface Replacement {

	/**
	 * Matches the instruction that already loads this value.
	 */
	Match<AbstractInsnNode> equivalent();
}
