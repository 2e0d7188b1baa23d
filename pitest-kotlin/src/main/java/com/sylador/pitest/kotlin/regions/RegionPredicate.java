/*
 * Decides whether a mutation lies inside instruction ranges found by pattern matching over its
 * method. test finds the mutation's method in the class, computes that method's regions on first
 * use through the subclass's computeRegions and caches them, then checks the mutation's
 * instruction index against each range. Subclasses build regions with run, which matches a
 * sequence over the method's instructions and turns each match's start and end slots into index
 * pairs through extract.
 */
package com.sylador.pitest.kotlin.regions;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.sequence.Context;
import org.pitest.sequence.SequenceMatcher;
import org.pitest.sequence.Slot;

public abstract class RegionPredicate implements Predicate<MutationDetails> {

	private final ClassTree currentClass;

	/**
	 * Keyed by instance identity, so regions are computed once per MethodTree object, not per
	 * equal method.
	 */
	private final Map<MethodTree, List<RegionIndex>> cache = new IdentityHashMap<>();

	public RegionPredicate(ClassTree currentClass) {
		this.currentClass = currentClass;
	}

	@Override
	public boolean test(MutationDetails details) {
		final Optional<MethodTree> maybeMethod = this.currentClass.method(details.getId().getLocation());

		if (!maybeMethod.isPresent()) {
			// Mutations in a method not found in this class are never matched.
			return false;
		}

		final List<RegionIndex> toAvoid = this.cache.computeIfAbsent(maybeMethod.get(), this::computeRegions);

		// Both bounds are inclusive: region 3..7 matches instruction indexes 3 and 7.
		return toAvoid.stream()
				.anyMatch((r) -> r.start() <= details.getInstructionIndex() && r.end() >= details.getInstructionIndex());
	}

	/**
	 * Implementations return the ranges to match, with start and end given as positions in
	 * method.instructions().
	 */
	public abstract List<RegionIndex> computeRegions(MethodTree method);

	protected Stream<RegionIndex> run(SequenceMatcher<AbstractInsnNode> matcher, MethodTree method,
			Slot<AbstractInsnNode> start, Slot<? extends AbstractInsnNode> end) {
		// Starts every match from a fresh Context.
		return run(Context.start(false), matcher, method, start, end);
	}

	protected Stream<RegionIndex> run(Context context, SequenceMatcher<AbstractInsnNode> matcher, MethodTree method,
			Slot<AbstractInsnNode> start, Slot<? extends AbstractInsnNode> end) {
		// Each matching context yields at most one region, so the stream holds one entry per
		// successful match that set both slots.
		return matcher.contextMatches(method.instructions(), context).stream()
				.flatMap(c -> extract(c, method, start, end));
	}

	protected Stream<RegionIndex> extract(Context c, MethodTree method, Slot<AbstractInsnNode> start,
			Slot<? extends AbstractInsnNode> end) {

		// If either slot was never set in the context, no region is produced.
		final Optional<AbstractInsnNode> startNode = c.retrieve(start.read());

		if (!startNode.isPresent()) {
			return Stream.empty();
		}

		final Optional<? extends AbstractInsnNode> endNode = c.retrieve(end.read());

		if (!endNode.isPresent()) {
			return Stream.empty();
		}

		// If the start node sits at position 3 and the end node at position 7 of the instruction
		// list, the region becomes 3..7.
		return Stream.of(new Region(startNode.get(), endNode.get()))
				.map((r) -> new RegionIndex(method.instructions().indexOf(r.start()),
						method.instructions().indexOf(r.end())));
	}

}
