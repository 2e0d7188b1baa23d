package com.sylador.pitest.kotlin.filters;

import com.sylador.pitest.kotlin.KotlinFilter;
import com.sylador.pitest.kotlin.KotlinFilterArguments;

import java.util.function.Predicate;
import java.util.logging.Logger;

import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.util.Log;

/**
 * Logs each mutant it is shown and removes none.
 */
public class LoggingFilter implements KotlinFilter {

    private static final Logger LOG = Log.getLogger();

    @Override
    public Predicate<MutationDetails> makeFilter(KotlinFilterArguments args) {
        return m -> {
            LOG.fine(() -> "Kotlin mutant " + m);
            return false;
        };
    }
}
