/*
 * Builds pitest ClassMutationResults from mutation details and a detection status. Every result
 * gets a status pair with zero tests run and the killing-test name "killingtest". The no-argument
 * form also makes up its own details: a surviving mutant in Foo.java with a fixed location,
 * mutator, description and line.
 */
package com.sylador;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.ClassMutationResults;
import org.pitest.mutationtest.DetectionStatus;
import org.pitest.mutationtest.MutationResult;
import org.pitest.mutationtest.MutationStatusTestPair;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationIdentifier;

public class ResultsMother {

    public static ClassMutationResults aClassResult(MutationDetails detail, DetectionStatus statusToReturn) {
        MutationStatusTestPair status = new MutationStatusTestPair(0, statusToReturn, "killingtest");
        MutationResult mutationResult = new MutationResult(detail, status);
        return new ClassMutationResults(Arrays.asList(mutationResult));
    }

    /**
     * One status object is shared by every result. With no details, the results list is empty.
     */
    public static ClassMutationResults aClassResult(DetectionStatus statusToReturn, MutationDetails... detail) {
        MutationStatusTestPair status = new MutationStatusTestPair(0, statusToReturn, "killingtest");
        return new ClassMutationResults(
                Arrays.stream(detail)
                        .map(d -> new MutationResult(d, status))
                        .collect(Collectors.toList()));
    }

    public static ClassMutationResults aClassResult() {
        // A single surviving result for source file Foo.java.
        return new ClassMutationResults(Arrays.asList(result("Foo.java", DetectionStatus.SURVIVED)));
    }

    private static MutationResult result(String sourceFile, DetectionStatus statusToReturn) {
        MutationStatusTestPair status = new MutationStatusTestPair(0, statusToReturn, "killingtest");
        return new MutationResult(createDetails(sourceFile), status);
    }

    private static MutationDetails createDetails(String sourceFile) {
        // Line number 42 and block 0. The description and mutation id are fixed values.
        return new MutationDetails(aMutationId(), sourceFile, "desc", 42, 0);
    }

    private static MutationIdentifier aMutationId() {
        // Class foo, method bar, method descriptor desc, and mutation index 1 under mutator
        // aMutator.
        Location loc = Location.location(ClassName.fromString("foo"), "bar", "desc");
        return new MutationIdentifier(loc, 1, "aMutator");
    }
}
