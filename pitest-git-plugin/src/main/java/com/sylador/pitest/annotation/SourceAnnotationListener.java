/*
 * Streams one JSON array of annotations to annotations.json, one entry per line and method that
 * has surviving mutants. runStart writes the opening bracket and resets the separator flag. Each
 * handleMutationResult keeps only undetected mutants of classes that pass the filter, groups them
 * by line number and enclosing method name, and appends one serialized SourceAnnotation per group.
 * runEnd closes the array and the writer, so it must come last and no result may follow it.
 */
package com.sylador.pitest.annotation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylador.pitest.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.pitest.classinfo.ClassName;
import org.pitest.mutationtest.ClassMutationResults;
import org.pitest.mutationtest.MutationResult;
import org.pitest.mutationtest.MutationResultListener;
import org.pitest.mutationtest.engine.MutationDetails;
import org.pitest.util.ResultOutputStrategy;
import org.pitest.util.Unchecked;

public class SourceAnnotationListener implements MutationResultListener {

    public static final String OUTPUT_FILE_NAME = "annotations.json";

    private final ObjectMapper mapper;
    private final Predicate<ClassName> filter;
    private final AnnotationLevel level;
    private final Writer out;
    private final SourceFileLocator sourceLocator;

    /**
     * True until the first annotation is written, so a ",\n" separator goes only between entries
     * and never before the first.
     */
    private boolean firstResult;

    public SourceAnnotationListener(Predicate<ClassName> filter,
                                    AnnotationLevel level,
                                    ResultOutputStrategy outputStrategy,
                                    SourceFileLocator sourceLocator) {
        this(filter, level, outputStrategy.createWriterForFile(OUTPUT_FILE_NAME), sourceLocator);
    }

    public SourceAnnotationListener(Predicate<ClassName> filter,
                                    AnnotationLevel level,
                                    Writer out,
                                    SourceFileLocator sourceLocator) {
        this.mapper = new ObjectMapper();
        this.filter = filter;
        this.level = level;
        this.out = out;
        this.sourceLocator = sourceLocator;
    }

    @Override
    public void runStart() {
        this.firstResult  = true;
        try {
            this.out.write("[");
        } catch (IOException e) {
            throw Unchecked.translateCheckedException(e);
        }
    }

    @Override
    public void runEnd() {
        try {
            this.out.write("]");
            this.out.close();
        } catch (IOException e) {
            throw Unchecked.translateCheckedException(e);
        }
    }

    @Override
    public void handleMutationResult(ClassMutationResults results) {
        try {
            Map<Pair<Integer, String>, List<MutationResult>> byLineAndLocation = results
                    .getMutations()
                    .stream()
                    .filter(r -> !r.getStatus().isDetected())
                    .filter(r -> this.filter.test(r.getDetails().getClassName()))
                    .collect(Collectors.groupingBy(this::toLineLocationPair));

            // groupingBy yields a hash map, so annotations within a class come out in map order,
            // not sorted by line.
            List<String> json = byLineAndLocation
                    .entrySet()
                    .stream()
                    .map(pair -> toJson(pair.getKey(), pair.getValue()))
                    .collect(Collectors.toList());

            // A class with no surviving mutants writes nothing, which keeps the array free of
            // empty entries and stray commas.
            if (!json.isEmpty()) {
                if (!firstResult) {
                    this.out.write(",\n");
                }
                this.out.write(String.join(",\n", json));
                firstResult = false;
            }

        } catch (IOException ex) {
            throw Unchecked.translateCheckedException(ex);

        }

    }

    private Pair<Integer, String> toLineLocationPair(MutationResult result) {
        return Pair.of(result.getDetails().getLineNumber(), extractLocation(result.getDetails()));
    }

    private String extractLocation(MutationDetails details) {
        // mutants are grouped by the name of their enclosing method
        return details.getId().getLocation().getMethodName();
    }

    private String toJson(Pair<Integer, String> location, List<MutationResult> results) {
        // groupingBy never makes an empty group, so a first element exists; the file path is taken
        // from it.
        MutationResult firstMutant = results.get(0);

        // Two mutants give "* desc1 (...)\n* desc2 (...)", a bulleted list with the prefix only on
        // the first item and the separator adding the rest.
        String message = results
                .stream()
                .map(this::makeMessage)
                .collect(Collectors.joining("\n* ", "* ", ""));

        SourceAnnotation json = new SourceAnnotation();
        json.setFile(findSourceFile(firstMutant.getDetails()));
        json.setTitle(makeTitle(location, results));
        json.setLine(location.a());
        json.setMessage(message);
        json.setAnnotationLevel(level);
        return toJsonString(json);
    }

    private String toJsonString(SourceAnnotation json) {
        try {
            return this.mapper.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private String makeTitle(Pair<Integer, String> location, List<MutationResult> results) {
        String changeText;

        if (results.size() == 1) {
            changeText = "A change ";
        } else {
            changeText = "" + results.size() + " different changes ";
        }

        return changeText + "can be made to " + locationText(location) + " without causing a test to fail";
    }

    /**
     * Lambda bodies are detected only by the "lambda$" prefix on the method name.
     */
    private String locationText(Pair<Integer, String> location) {
        String methodName = location.b();
        if (!methodName.startsWith("lambda$")) {
            return "line " + location.a();
        }
        return "a lambda on line " + location.a();
    }

    /**
     * Zero tests gives "desc (no tests cover this line MathMutator)"; two give "desc (covered by 2
     * tests MathMutator)".
     */
    private String makeMessage(MutationResult result) {

        int testCount = result.getDetails().getTestsInOrder().size();

        if (testCount == 0) {
            return result.getDetails().getDescription() + " (no tests cover this line " + cleanMutatorName(result.getDetails().getMutator()) + ")";
        }

        return result.getDetails().getDescription() +
                        " (covered by "
                        + testCount
                        + " tests " + cleanMutatorName(result.getDetails().getMutator()) + ")";
    }

    /**
     * The mutator id is read as a class name and stripped of its package, so a.b.MathMutator
     * becomes MathMutator.
     */
    private String cleanMutatorName(String mutator) {
        return ClassName.fromString(mutator).getNameWithoutPackage().asJavaName();
    }

    private String findSourceFile(MutationDetails mutation) {
        return asUnix(sourceLocator.findSourceFile(mutation.getClassName(), mutation.getFilename()));
    }

    /**
     * Converts the platform separator to '/', so Windows backslashes still produce forward-slash
     * paths in the JSON.
     */
    private String asUnix(String path) {
        return path.replace(File.separatorChar, '/');
    }

}
