/*
 * Lists the seven distinct signatures this removal mutator targets. They cover the three primitive
 * streams, Stream, and the reactive types named by RX_OBSERVABLE, RX_FLOWABLE and FLUX.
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
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public enum RemoveDistinctMutator implements RemovalMutator {
    REMOVE_DISTINCT;

    @Override
    public List<MethodLocation> targets() {

        // Every entry shares this name, so only owner and descriptor tell the entries apart.
        String method = "distinct";

        // Each descriptor takes no parameters and returns its own owner type, matching the
        // no-argument distinct on that type. Entries for Type constants finish the builder with
        // build(), while JDK classes pass returning(...) directly.
        return Arrays.asList(
                location(IntStream.class, method, returning(IntStream.class)),
                location(LongStream.class, method, returning(LongStream.class)),
                location(DoubleStream.class, method, returning(DoubleStream.class)),
                location(Stream.class, method, returning(Stream.class)),
                location(RX_OBSERVABLE.asClass(), method, returning(RX_OBSERVABLE).build()),
                location(RX_FLOWABLE.asClass(), method, returning(RX_FLOWABLE).build()),
                location(FLUX.asClass(), method, returning(FLUX).build())
            );
    }
}
