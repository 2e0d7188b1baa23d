/*
 * Groups the mutants it is given by class name and line and keeps only the lowest-ranked mutant in
 * each group. begin and end do nothing, because no state is kept between classes.
 */
package com.sylador.pitest.filter;

import com.sylador.pitest.git.MutantLocation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import org.pitest.bytecode.analysis.ClassTree;
import org.pitest.mutationtest.build.InterceptorType;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.engine.Mutater;
import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Keeps one mutant for each class and line, the first by OrderByAssumedValue.
 */
public class LineFilter implements MutationInterceptor {

    private final OrderByAssumedValue order = new OrderByAssumedValue();

    @Override
    public InterceptorType type() {
        return InterceptorType.FILTER;
    }

    @Override
    public void begin(ClassTree clazz) {

    }

    @Override
    public Collection<MutationDetails> intercept(Collection<MutationDetails> mutations, Mutater m) {
        // minBy keeps the earlier mutant on a tie, and LinkedHashMap keeps groups in the order
        // they first appear. Example: on one line, a MathMutator mutant (rank 8) followed by a
        // NegateConditionalsMutator mutant (rank 6) leaves only the second.
        Map<MutantLocation, MutationDetails> best = mutations.stream()
                .collect(Collectors.toMap(d -> MutantLocation.of(d.getClassName(), d.getLineNumber()),
                        d -> d,
                        BinaryOperator.minBy(order),
                        LinkedHashMap::new));
        // Returns the map's values view rather than a copy.
        return best.values();
    }

    @Override
    public void end() {

    }
}
