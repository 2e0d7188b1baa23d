/*
 * Drops mutants in code inlined from long functions. makeModification reads the class's SMAP as
 * relocations. A mutant survives only if every relocation that moves or remaps its line leads to
 * an acceptable definition. To find that definition, the target class is loaded and the method for
 * the mapped line is located. The definition must have at most maxMethodSize real instructions.
 */
package com.sylador.pitest.kotlin.inlining;

import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.KotlinModification;
import com.sylador.pitest.kotlin.inlining.smap.ClassInspector;
import com.sylador.pitest.kotlin.inlining.smap.Relocation;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.classinfo.ClassByteArraySource;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Mutants of inlined code in the caller are kept where the inline function they were copied from
 * is no longer than maxMethodSize instructions, and dropped where it is longer.
 */
public class InlinedFunctionModifier implements KotlinModification {

    private final ClassByteArraySource source;
    private final int maxMethodSize;

    public InlinedFunctionModifier(ClassByteArraySource source, int maxMethodSize) {
        this.source = source;
        this.maxMethodSize = maxMethodSize;
    }

    @Override
    public Function<Stream<MutationDetails>, Stream<MutationDetails>> makeModification(KotlinFilterArguments args) {
        List<Relocation> relocations = args.smap()
                .map(s -> s.asRelocations(args.currentClass().name()))
                .orElse(Collections.emptyList());
        // A relocation that does not map the line yields an empty set, and allMatch passes on
        // empty. A definition that cannot be loaded or located keeps the mutant. For example, with
        // maxMethodSize 3, a line mapped into a function of four real instructions is dropped.
        return s -> s.filter(m -> relocations.stream()
                .filter(r -> !r.from().equals(r.to()) || r.remapsLines())
                .allMatch(r -> r.asInLines(Set.of(m.getLineNumber())).stream()
                        .allMatch(line -> definition(r, line).map(d -> size(d) <= maxMethodSize).orElse(true))));
    }

    /**
     * Real instructions only: labels, line numbers and frames are not counted.
     */
    private static long size(MethodTree method) {
        return method.instructions().stream().filter(n -> n.getOpcode() != -1).count();
    }

    private Optional<MethodTree> definition(Relocation relocation, int line) {
        // The target class is read and parsed again for every mapped line of every mutant; nothing
        // is cached.
        return source.getBytes(relocation.to().asJavaName())
                .map(ClassTree::fromBytes)
                .flatMap(c -> new ClassInspector(c).methodForLine(line));
    }
}
