/*
 * Holds two instruction nodes marking where a span of bytecode starts and ends, both fixed at
 * construction and returned as given.
 */
package com.sylador.pitest.kotlin.regions;

import org.objectweb.asm.tree.AbstractInsnNode;

public class Region {

	private final AbstractInsnNode start;
	private final AbstractInsnNode end;

	public Region(AbstractInsnNode start, AbstractInsnNode end) {
		this.start = start;
		this.end = end;
	}

	public AbstractInsnNode start() {
		return this.start;
	}

	public AbstractInsnNode end() {
		return this.end;
	}

}
