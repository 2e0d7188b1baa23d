/*
 * Builds a filter that drops mutations in a property's getter and setter when each has exactly one
 * line-number entry and both share that line. Candidate accessors are grouped by property name,
 * and only groups of exactly two entries on one line contribute methods. The returned predicate
 * looks up each mutation's method in that set.
 */
package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.tree.LineNumberNode;
import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.bytecode.analysis.MethodTree;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Filters out mutations in a property's getter and setter when both are
 * single-line methods sharing the same source line.
 */
public class VarAccessorsInterceptor implements KotlinFilter {
    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        ClassTree currentClass = args.currentClass();

        // Groups single-line get/set methods by property; a method with zero or several
        // LineNumberNodes is left out, even if all of them name the same line.
        Map<String, List<MethodLineNumberPair>> singleLineAccessors = currentClass.methods()
                .stream()
                .filter(this::isGetterOrSetter)
                .flatMap(this::singleLineMethodPair)
                .collect(Collectors.groupingBy(MethodLineNumberPair::propertyName));

        // Keeps the methods of groups with exactly two entries on the same line.
        Set<MethodTree> getAndSetOnSameLine = singleLineAccessors.entrySet().stream()
                .filter(this::onSameLine)
                .flatMap(this::toMethods)
                .collect(Collectors.toSet());

        if (getAndSetOnSameLine.isEmpty()) {
            // No such pair exists in the class, so nothing is rejected and no method lookup is
            // needed.
            return m -> false;
        } else {
            // A mutation whose location resolves to no method of the class gives false.
            return m -> currentClass.method(m.getId().getLocation())
                    .map(getAndSetOnSameLine::contains)
                    .orElse(false);
        }
    }

    private Stream<MethodTree> toMethods(Map.Entry<String, List<MethodLineNumberPair>> entry) {
        return entry.getValue().stream().map(p -> p.method);
    }

    private boolean onSameLine(Map.Entry<String, List<MethodLineNumberPair>> entry) {
        // A property with only one accessor, or with more than two matching methods, is not
        // filtered.
        if (entry.getValue().size() != 2) {
            return false;
        }
        return entry.getValue().get(0).line == entry.getValue().get(1).line;
    }

    private boolean isGetterOrSetter(MethodTree methodTree) {
        return isGetter(methodTree) || isSetter(methodTree);
    }

    private boolean isGetter(MethodTree methodTree) {
        // Example: getName()Ljava/lang/String; passes because "()" means no parameters, while
        // getName(I)Ljava/lang/String; does not.
        return methodTree.rawNode().name.startsWith("get") && methodTree.rawNode().desc.contains("()");
    }

    private boolean isSetter(MethodTree methodTree) {
        // Example: setName(Ljava/lang/String;)V passes because it returns void; any number of
        // parameters is accepted.
        return methodTree.rawNode().name.startsWith("set") && methodTree.rawNode().desc.contains(")V");
    }

    private Stream<MethodLineNumberPair> singleLineMethodPair(MethodTree methodTree) {
        List<Integer> lines = methodTree.instructions().stream()
                .filter(n -> n instanceof LineNumberNode)
                .map(LineNumberNode.class::cast)
                .map(ln -> ln.line)
                .collect(Collectors.toList());

        if (lines.size() != 1) {
            return Stream.empty();
        }

        return Stream.of(new MethodLineNumberPair(methodTree, lines.get(0)));
    }
}
