package com.sylador.pitest.kotlin.modify;

import com.sylador.pitest.kotlin.KotlinFilterArguments;
import com.sylador.pitest.kotlin.KotlinModification;

import java.util.function.Function;
import java.util.stream.Stream;

import org.pitest.mutationtest.engine.MutationDetails;

/**
 * Descriptions that name the foo$default method, through which calls relying on default
 * arguments go, name foo instead.
 */
public class UpdateDefaultMethodNames implements KotlinModification {

    private static final String DEFAULT = "$default";

    @Override
    public Function<Stream<MutationDetails>, Stream<MutationDetails>> makeModification(KotlinFilterArguments args) {
        return s -> s.map(m -> m.getDescription().contains(DEFAULT)
                ? m.withDescription(m.getDescription().replace(DEFAULT, ""))
                : m);
    }
}
