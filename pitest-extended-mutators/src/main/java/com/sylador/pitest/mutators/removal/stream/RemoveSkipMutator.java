/*
 * Lists the seven skip(long) signatures this removal mutator targets. They cover the four JDK
 * streams and the reactive types named by RX_FLOWABLE, RX_OBSERVABLE and FLUX.
 */
package com.sylador.pitest.mutators.removal.stream;

import static com.sylador.pitest.mutators.MethodDesc.returning;
import static com.sylador.pitest.mutators.MethodLocation.location;
import static com.sylador.pitest.mutators.Type.FLUX;
import static com.sylador.pitest.mutators.Type.RX_FLOWABLE;
import static com.sylador.pitest.mutators.Type.RX_OBSERVABLE;

import com.sylador.pitest.mutators.MethodDesc;
import com.sylador.pitest.mutators.MethodLocation;
import com.sylador.pitest.mutators.Type;
import com.sylador.pitest.mutators.removal.RemovalMutator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public enum RemoveSkipMutator implements RemovalMutator {
    REMOVE_SKIP;

    @Override
    public List<MethodLocation> targets() {

        // Shared by the four JDK entries, which differ only in return type, set per entry through
        // withReturn.
        MethodDesc desc = returning(Stream.class).withParam(Type.LONG);

        String method = "skip";

        // The reactive entries do not use desc. Each builds its own descriptor with the same long
        // parameter and its own return type, then calls build().
        return Arrays.asList(
                location(DoubleStream.class, method, desc.withReturn(DoubleStream.class)),
                location(LongStream.class, method, desc.withReturn(LongStream.class)),
                location(IntStream.class, method, desc.withReturn(IntStream.class)),
                location(Stream.class, method, desc.withReturn(Stream.class)),
                location(RX_FLOWABLE.asClass(), method, returning(RX_FLOWABLE).withParam(Type.LONG).build()),
                location(RX_OBSERVABLE.asClass(), method, returning(RX_OBSERVABLE).withParam(Type.LONG).build()),
                location(FLUX.asClass(), method, returning(FLUX).withParam(Type.LONG).build())
        );

    }

}
