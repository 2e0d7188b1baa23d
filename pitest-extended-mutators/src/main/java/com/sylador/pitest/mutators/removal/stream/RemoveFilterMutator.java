/*
 * Lists the nine filter signatures this removal mutator targets: Optional, IntStream, LongStream,
 * Stream, and the reactive types named by RX_OBSERVABLE, RX_FLOWABLE, RX_MAYBE, MONO and FLUX.
 */
package com.sylador.pitest.mutators.removal.stream;

import static com.sylador.pitest.mutators.MethodDesc.returning;
import static com.sylador.pitest.mutators.MethodLocation.location;
import static com.sylador.pitest.mutators.Type.FLUX;
import static com.sylador.pitest.mutators.Type.MONO;
import static com.sylador.pitest.mutators.Type.RX_FLOWABLE;
import static com.sylador.pitest.mutators.Type.RX_MAYBE;
import static com.sylador.pitest.mutators.Type.RX_OBSERVABLE;

import com.sylador.pitest.mutators.MethodLocation;
import com.sylador.pitest.mutators.Type;
import com.sylador.pitest.mutators.removal.RemovalMutator;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public enum RemoveFilterMutator implements RemovalMutator {
    REMOVE_FILTER;

    @Override
    public List<MethodLocation> targets() {

        String method = "filter";

        // Each descriptor returns its own owner type and takes the predicate type that owner's
        // filter declares: IntPredicate and LongPredicate for the primitive streams,
        // java.util.function.Predicate for Optional, Stream, Mono and Flux, and Type.RX_PREDICATE
        // for the three RX types. A call that passes a different parameter type therefore needs
        // its own entry here, as the Mono and Flux lines show.
        return Arrays.asList(
                location(Optional.class, method, returning(Optional.class).withParam(Predicate.class)),
                location(IntStream.class, method, returning(IntStream.class).withParam(IntPredicate.class)),
                location(LongStream.class, method, returning(LongStream.class).withParam(LongPredicate.class)),
                location(Stream.class, method, returning(Stream.class).withParam(Predicate.class)),
                location(RX_OBSERVABLE.asClass(), method, returning(RX_OBSERVABLE).withParam(Type.RX_PREDICATE).build()),
                location(RX_FLOWABLE.asClass(), method, returning(RX_FLOWABLE).withParam(Type.RX_PREDICATE).build()),
                location(RX_MAYBE.asClass(), method, returning(RX_MAYBE).withParam(Type.RX_PREDICATE).build()),
                location(MONO.asClass(), method, returning(MONO).withParam(Predicate.class).build()),
                location(FLUX.asClass(), method, returning(FLUX).withParam(Predicate.class).build())
            );

    }

}
