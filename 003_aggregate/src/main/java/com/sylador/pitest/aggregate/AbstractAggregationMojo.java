package com.sylador.pitest.aggregate;

import com.arcmutate.gitplugin.annotation.AnnotationGenerator;
import com.arcmutate.gitplugin.annotation.SourceAnnotation;
import com.arcmutate.gitplugin.annotation.UrlFlavour;
import com.arcmutate.gitplugin.summary.SummaryConfig;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@CoverageIgnore
public abstract class AbstractAggregationMojo extends AbstractMojo {
    protected final FileSystem fs;
    @Parameter(defaultValue="${session}", readonly=true)
    private MavenSession session;

    @Parameter(property="mutantEmoji")
    private String mutantEmoji;

    @Parameter(property="killedEmoji")
    private String killedEmoji;

    @Parameter(property="createSummary", defaultValue="true")
    private boolean createSummary;

    @Parameter(property="trailingText", defaultValue="See [https://pitest.org/](https://pitest.org)")
    private String trailingText;

    /**
     * Paths are built from this file system rather than the default one.
     */
    public AbstractAggregationMojo(FileSystem fs) {
        this.fs = fs;
    }

    protected Set<Path> findSimplifiedJsonFiles() {
        return findSimplifiedJsonFiles("pit-reports");
    }

    protected SummaryConfig summaryConfig() {
        return new SummaryConfig(createSummary(), mutantEmoji(), killedEmoji(), trailingText());
    }

    protected List<SourceAnnotation> annotations() {
        Set<Path> json = findSimplifiedJsonFiles("pit-reports");

        return annotations(json);
    }

    protected Set<Path> findSimplifiedJsonFiles(String base) {
        // Checks each project of the build for <build dir>/<base>/simplified.json and drops
        // projects without one; the Set loses dependency order.
        List<MavenProject> projects = session().getProjectDependencyGraph().getSortedProjects();
        return projects.stream()
                .map(p -> fs.getPath(p.getBuild().getDirectory(), base, "simplified.json"))
                .filter(path -> Files.exists(path))
                .collect(Collectors.toSet());
    }


    protected List<SourceAnnotation> annotations(Set<Path> paths) {
        AnnotationGenerator generator = new AnnotationGenerator(urlFlavour());

        return generator.annotations(paths);
    }

    /**
     * No defaultValue is declared, so the field is null when the property is unset and the
     * subclass default applies.
     */
    protected String mutantEmoji() {
        if (mutantEmoji != null) {
            return mutantEmoji;
        } else {
            return defaultMutantEmoji();
        }
    }

    protected String killedEmoji() {
        if (killedEmoji != null) {
            return killedEmoji;
        } else {
            return defaultKilledEmoji();
        }
    }

    protected String trailingText() {
        return trailingText;
    }

    protected boolean createSummary() {
        return createSummary;
    }

    /**
     * Subclasses override these defaults; here both are empty.
     */
    protected String defaultMutantEmoji() {
        return "";
    }

    protected String defaultKilledEmoji()  {
        return "";
    }

    protected MavenSession session() {
        return session;
    }

    /**
     * Each subclass picks this; it is passed to every AnnotationGenerator created here.
     */
    protected abstract UrlFlavour urlFlavour();
}
