/*
 * Base for Maven goals that gather per-module mutation testing output across a multi-module build.
 * It walks the session's sorted project list and builds a pit-reports file path under each
 * module's build directory, keeping only paths that exist. It then parses those files,
 * simplified.json through the Serializer and annotations.json through Jackson into
 * SourceAnnotation lists, and flattens every module's results into one list. Plugin parameters
 * feed SummaryConfig, and emoji fall back to overridable defaults when unset.
 */
package com.sylador.pitest.aggregate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.annotation.UrlFlavour;
import com.sylador.pitest.summary.SummaryConfig;
import com.sylador.pitest.summary.json.Serializer;
import com.sylador.pitest.summary.json.SimplifiedClassResult;
import com.sylador.pitest.util.CoverageIgnore;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@CoverageIgnore
public abstract class AbstractAggregationMojo extends AbstractMojo {

    /**
     * One serializer instance is reused for every file that asSimpleJson reads.
     */
    private final Serializer serializer = new Serializer();

    @Parameter( defaultValue = "${session}", readonly = true )
    private MavenSession session;

    /**
     * Every report path is built on this file system, so the path building and the Files.exists
     * checks both run against whatever file system the subclass passes in.
     */
    protected final FileSystem fs;

    @Parameter(property = "mutantEmoji")
    private String mutantEmoji;

    @Parameter(property = "killedEmoji")
    private String killedEmoji;

    @Parameter(property = "createSummary", defaultValue = "true")
    private boolean createSummary;

    @Parameter(property = "trailingText", defaultValue = "See [https://pitest.org/](https://pitest.org)")
    private String trailingText;

    public AbstractAggregationMojo(FileSystem fs) {
        this.fs = fs;
    }

    protected Set<Path> findSimplifiedJsonFiles() {
        return findSimplifiedJsonFiles("pit-reports");
    }

    /**
     * Only modules whose build directory holds base/simplified.json are kept. Collecting into a
     * set drops duplicate paths and loses the dependency-graph order. For example, base
     * "pit-reports" gives <build dir>/pit-reports/simplified.json.
     */
    protected Set<Path> findSimplifiedJsonFiles(String base) {
        final List<MavenProject> projects = session().getProjectDependencyGraph().getSortedProjects();
        return projects.stream()
                .map(mp -> fs.getPath(mp.getBuild().getDirectory(), base, "simplified.json"))
                .filter(Files::exists)
                .collect(Collectors.toSet());
    }

    /**
     * This does the same lookup as findSimplifiedJsonFiles, but the path is fixed by
     * toAnnotationsFile to pit-reports/annotations.json.
     */
    protected Set<Path> findAnnotationsFiles() {
        final List<MavenProject> projects = session().getProjectDependencyGraph().getSortedProjects();
        return projects.stream()
                .map(this::toAnnotationsFile)
                .filter(Files::exists)
                .collect(Collectors.toSet());
    }

    /**
     * The emoji come through their getters rather than the raw fields, so unset parameters pick up
     * the subclass defaults.
     */
    protected SummaryConfig summaryConfig() {
        return new SummaryConfig(createSummary(), mutantEmoji(), killedEmoji(), trailingText());
    }

    protected List<SourceAnnotation> annotations() {
        return findAnnotationsFiles()
                .stream()
                .flatMap(this::toAnnotations)
                .collect(Collectors.toList());
    }
 
    /**
     * The whole file is read into a list before the stream is returned, so closing the reader at
     * the end of the try block does not affect the stream. A read failure is rethrown unchecked,
     * which aborts annotations() at the first bad file.
     */
    protected Stream<SourceAnnotation> toAnnotations(Path path) {
        ObjectMapper mapper = new ObjectMapper();
        try (Reader reader = Files.newBufferedReader(path)) {
            return mapper.readValue(reader, new TypeReference<List<SourceAnnotation>>() {}).stream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Path toAnnotationsFile(MavenProject mavenProject) {
        return fs.getPath(mavenProject.getBuild().getDirectory(), "pit-reports", "annotations.json");
    }

    protected List<SimplifiedClassResult> simpleJson() {
        return findSimplifiedJsonFiles()
                .stream()
                .flatMap(this::asSimpleJson)
                .collect(Collectors.toList());
    }
    
    /**
     * An IOException while opening or reading is wrapped in a RuntimeException, so one unreadable
     * file fails the whole simpleJson() call.
     */
    protected Stream<SimplifiedClassResult> asSimpleJson(Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            return serializer.deserializeList(is).stream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected String mutantEmoji() {
        // A null field means the parameter was not configured, and the subclass default is used
        // instead.
        if (mutantEmoji != null) {
            return mutantEmoji;
        }
        return defaultMutantEmoji();
    }

    protected String killedEmoji() {
        if (killedEmoji != null) {
            return killedEmoji;
        }
        return defaultKilledEmoji();
    }

    protected String trailingText() {
        return trailingText;
    }

    protected boolean createSummary() {
        return createSummary;
    }

    /**
     * Subclasses override this and defaultKilledEmoji to supply their own fallback emoji.
     */
    protected String defaultMutantEmoji() {
        return "";
    }

    protected String defaultKilledEmoji() {
        return "";
    }

    /**
     * Maven fills this field from ${session}, and both file searches need it to be set before they
     * run.
     */
    protected MavenSession session() {
        return session;
    }

    /**
     * Goals whose annotations may carry links override this; by default they carry none.
     */
    protected UrlFlavour urlFlavour() {
        return UrlFlavour.noLinks();
    }
}
