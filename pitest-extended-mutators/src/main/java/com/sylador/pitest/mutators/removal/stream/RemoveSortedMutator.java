/*
 * Lists the eleven sort signatures this removal mutator targets. It covers natural-order sorting
 * on the three primitive streams, and both the no-argument and the Comparator forms on Stream and
 * on the reactive types named by RX_FLOWABLE, RX_OBSERVABLE and FLUX.
 */
package com.sylador.pitest.mutators.removal.stream;

import static com.sylador.pitest.mutators.MethodDesc.returning;
import static com.sylador.pitest.mutators.MethodLocation.location;
import static com.sylador.pitest.mutators.Type.FLUX;
import static com.sylador.pitest.mutators.Type.RX_FLOWABLE;
import static com.sylador.pitest.mutators.Type.RX_OBSERVABLE;

import com.sylador.pitest.mutators.MethodLocation;
import com.sylador.pitest.mutators.removal.RemovalMutator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public enum RemoveSortedMutator implements RemovalMutator {
    REMOVE_SORTED;

    @Override
    public List<MethodLocation> targets() {
        // The primitive streams appear only in the no-argument form. Each other type gets two
        // entries, one without parameters and one taking a Comparator, so both overloads are
        // matched.
        return Arrays.asList(
                location(DoubleStream.class, "sorted", returning(DoubleStream.class)),
                location(LongStream.class, "sorted", returning(LongStream.class)),
                location(IntStream.class, "sorted", returning(IntStream.class)),
                location(Stream.class, "sorted", returning(Stream.class)),
                location(Stream.class, "sorted", returning(Stream.class).withParam(Comparator.class)),
                location(RX_FLOWABLE.asClass(), "sorted", returning(RX_FLOWABLE).build()),
                location(RX_FLOWABLE.asClass(), "sorted", returning(RX_FLOWABLE).withParam(Comparator.class).build()),
                location(RX_OBSERVABLE.asClass(), "sorted", returning(RX_OBSERVABLE).build()),
                location(RX_OBSERVABLE.asClass(), "sorted", returning(RX_OBSERVABLE).withParam(Comparator.class).build()),
                location(FLUX.asClass(), "sort", returning(FLUX).build()),
                location(FLUX.asClass(), "sort", returning(FLUX).withParam(Comparator.class).build())
            );
    }
}
