/*
 * Converts pitest class results to and from a flattened JSON form using Jackson. serialize maps
 * each MutationResult to a SimplifiedResult, adding a source path from the locator, and wraps the
 * list in a SimplifiedClassResult. deserialize and deserializeList read that form back, and
 * simpleResultToResult rebuilds pitest objects, with zero for tests run, mutation index and block.
 * Checked Jackson errors are wrapped in RuntimeException.
 */
package com.sylador.pitest.summary.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylador.pitest.annotation.SourceFileLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.ClassMutationResults;
import org.pitest.mutationtest.MutationResult;
import org.pitest.mutationtest.MutationStatusTestPair;
import org.pitest.mutationtest.engine.Location;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.mutationtest.engine.MutationIdentifier;

public class Serializer {

    /**
     * A plain ObjectMapper with default settings, so bean accessor names decide the JSON property
     * names. It is also reachable through mapper().
     */
    final ObjectMapper mapper;
    private final SourceFileLocator locator;

    /**
     * For reading results back; what it serializes carries no source path.
     */
    public Serializer() {
        this((className, filename) -> null);
    }

    public Serializer(SourceFileLocator locator) {
        this.mapper = new ObjectMapper();
        this.locator = locator;
    }

    public String serialize(ClassMutationResults r) {
        try {
            // A class with two mutations becomes {"results":[{...},{...}]}, and one with none
            // becomes {"results":[]}.
            List<SimplifiedResult> results = r.getMutations().stream().map(this::asSimpleBean).collect(Collectors.toList());
            return mapper.writeValueAsString(new SimplifiedClassResult(results));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public List<SimplifiedClassResult> deserializeList(InputStream is) {
        try {
            // The TypeReference keeps the element type; without it Jackson would build a list of
            // maps. This reads the whole array that JsonListener writes.
            return mapper.readValue(is, new TypeReference<List<SimplifiedClassResult>>(){});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public ClassMutationResults deserialize(String r) {
        try {
            // Expects the single object that serialize produces, not the array in the file.
            SimplifiedClassResult cr = mapper.readValue(r, SimplifiedClassResult.class);
            return simpleResultToResult(cr);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public ClassMutationResults simpleResultToResult(SimplifiedClassResult cr) {
        // sourcePath, id and url are not carried into pitest objects, so a round trip loses them.
        List<MutationResult> mutants = cr.getResults().stream().map(this::asMutationResult).collect(Collectors.toList());
        return new ClassMutationResults(mutants);
    }

    public ObjectMapper mapper() {
        return mapper;
    }

    private MutationResult asMutationResult(SimplifiedResult result) {
        // Stored as not analysed with zero tests run and the saved status; no test names are kept.
        MutationStatusTestPair status = MutationStatusTestPair.notAnalysed(testsRunNotSupported(), result.getStatus());
        // The class name was written with asJavaName, e.g. com.example.Foo, and is parsed back
        // here.
        Location location = Location.location(ClassName.fromString(result.getMutatedClass()),
                result.getMethodName(),
                result.getMethodDesc());
        MutationIdentifier id = new MutationIdentifier(location, indexNotSupported(), result.getMutator());
        MutationDetails md = new MutationDetails(id, result.getFilename(), result.getDescription(), result.getLineNumber(), blockNotSupported());
        return new MutationResult(md, status);
    }

    private SimplifiedResult asSimpleBean(MutationResult result) {
        SimplifiedResult r = new SimplifiedResult();
        r.setLineNumber(result.getDetails().getLineNumber());
        r.setStatus(result.getStatus());
        r.setDescription(result.getDetails().getDescription());
        r.setFilename(result.getDetails().getFilename());
        // Written as the Java name so that ClassName.fromString can read it back.
        r.setMutatedClass(result.getDetails().getClassName().asJavaName());
        r.setMutator(result.getDetails().getId().getMutator());
        r.setMethodName(result.getDetails().getMethod());
        r.setMethodDesc(result.getDetails().getId().getLocation().getMethodDesc());
        // Null when this was built with the no-argument constructor, whose locator returns null
        // for every class.
        r.setSourcePath(locator.findSourceFile(result.getDetails().getClassName(), result.getDetails().getFilename()));
        return r;
    }

    /**
     * Zero for a value the flat form does not record; the same holds for the two methods below.
     */
    private int testsRunNotSupported() {
        return 0;
    }

    private int blockNotSupported() {
        return 0;
    }

    private int indexNotSupported() {
        return 0;
    }

}
