/*
 * Lists the four limit(long) signatures on the JDK streams that this removal mutator targets.
 * InfiniteStreamFilter later drops these mutants when the stream came from iterate or generate.
 */
package com.sylador.pitest.mutators.removal.stream;

import static com.sylador.pitest.mutators.MethodDesc.returning;
import static com.sylador.pitest.mutators.MethodLocation.location;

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

public enum RemoveLimitMutator implements RemovalMutator {
    REMOVE_LIMIT;

    @Override
    public List<MethodLocation> targets() {

        // Fixes the single long parameter once; each entry then sets the return type to its own
        // owner with withReturn.
        MethodDesc desc = returning(Stream.class).withParam(Type.LONG);

        String method = "limit";

        // Only the JDK stream types are listed here.
        return Arrays.asList(
                location(DoubleStream.class, method, desc.withReturn(DoubleStream.class)),
                location(LongStream.class, method, desc.withReturn(LongStream.class)),
                location(IntStream.class, method, desc.withReturn(IntStream.class)),
                location(Stream.class, method, desc.withReturn(Stream.class))
            );

    }

}
