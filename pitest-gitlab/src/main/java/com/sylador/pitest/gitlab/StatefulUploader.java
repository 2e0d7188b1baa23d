/*
 * Keeps a GitLab merge request's discussions in step with the current mutation annotations. It
 * fetches the request's discussions and keeps those with a note carrying encoded annotation
 * content. It resolves each kept discussion whose decoded annotations are not all in the current
 * run, then opens a line-positioned discussion for each current annotation not decoded from any
 * kept discussion. Creation failures are gathered as text and, when the summary is non-empty,
 * posted with it in one general note together with the action log. That log is instance state
 * filled by every step, so an instance keeps the record of all its execute calls.
 */
package com.sylador.pitest.gitlab;

import com.sylador.pitest.annotation.SourceAnnotation;
import com.sylador.pitest.pr.AnnotationEncoder;
import com.sylador.pitest.pr.EncodeStyle;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.gitlab4j.api.DiscussionsApi;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.DiffRef;
import org.gitlab4j.api.models.Discussion;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.Note;
import org.gitlab4j.api.models.Position;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

class StatefulUploader {

    private static final Logger LOG = Logger.getGlobal();

    /**
     * Accumulates a text record of resolved discussions, created discussions and decode failures,
     * which is posted inside an HTML comment with the summary.
     */
    private final StringBuilder actionLog = new StringBuilder();
    /**
     * The same XML-style encoder both embeds annotations in new discussion bodies and decodes them
     * from existing notes, so both directions must use one style for discussions to be recognised
     * across runs.
     */
    private final AnnotationEncoder encoder = new AnnotationEncoder(EncodeStyle.XML);

    private final GitlabCredentials credentials;
    private final GitLabApi gitLabApi;

    public StatefulUploader(GitlabCredentials credentials, GitLabApi gitLabApi) {
        this.credentials = credentials;
        this.gitLabApi = gitLabApi;
    }

    public void execute(List<SourceAnnotation> annotations, String summary) {
        try {
            // Discussions are updated first so that the summary can report the mutants whose
            // discussions could not be created.
            String unannotatedMutants = updateDiscussions(annotations);

            // With an empty summary no note is posted, so creation failures then appear only in
            // the log.
            if (!summary.isEmpty())
                uploadSummary(summary, unannotatedMutants);

        } catch (GitLabApiException ex) {
            // Any GitLab API failure outside per-annotation creation aborts the run unchecked;
            // discussions already resolved or created stay as they are.
            throw new RuntimeException(ex);
        }
    }

    private String updateDiscussions(List<SourceAnnotation> annotations) throws GitLabApiException {
        DiscussionsApi discussionsApi = gitLabApi.getDiscussionsApi();

        // Only discussions holding at least one encoded note are considered, so human discussions
        // are never decoded, resolved or matched.
        List<Discussion> existingDiscussions = discussionsApi.getMergeRequestDiscussions(
                credentials.project(),
                credentials.mergeRequestIid())
                .stream()
                .filter(this::isPitestDiscussion)
                .collect(toList());

        // Both steps use the list fetched once above, so discussions created in this run are never
        // resolved by it. Example: current annotations {A, B} and discussions encoding {A} and
        // {C}: the {C} discussion is resolved, A is left alone, and only B gets a new discussion.
        resolveDiscussionsWhereMutantsNoLongerExist(annotations, discussionsApi, existingDiscussions);
        Set<SourceAnnotation> newMutations = findNewMutationsSinceLastRun(annotations, existingDiscussions);
        return createDiscussionsForNewMutations(discussionsApi, newMutations);
    }

    private String createDiscussionsForNewMutations(DiscussionsApi discussionsApi, Set<SourceAnnotation> newMutations) throws GitLabApiException {
        // The merge request's diff refs supply the base, head and start SHAs a text position
        // needs; the new line and path place the discussion on the mutated line of the changed
        // file.
        MergeRequest mr = gitLabApi.getMergeRequestApi().getMergeRequest(credentials.project(), credentials.mergeRequestIid());
        DiffRef diffRefs = mr.getDiffRefs();

        StringBuilder failureDescriptions = new StringBuilder();

        for (SourceAnnotation each : newMutations) {
            Position position = new Position()
                    .withPositionType(Position.PositionType.TEXT)
                    .withBaseSha(diffRefs.getBaseSha())
                    .withHeadSha(diffRefs.getHeadSha())
                    .withStartSha(diffRefs.getStartSha())
                    .withNewLine(each.getLine())
                    .withNewPath(each.getFile());

            try {
                // The body is a markdown heading with the title, then the message, then the
                // encoded annotation, which later runs decode to match this discussion.
                discussionsApi.createMergeRequestDiscussion(
                        credentials.project(),
                        credentials.mergeRequestIid(),
                        "### " + each.getTitle() + "\n" + each.getMessage() + encoder.encode(each),
                        new Date(),
                        null,
                        position);
            } catch (Exception ex) {
                // Failures are caught per annotation so the remaining ones are still attempted;
                // each failure adds one line naming the message, line and file.
                LOG.log(Level.SEVERE, ex.getMessage(), ex);
                failureDescriptions.append(each.getMessage() + " at line " + each.getLine() + " of " + each.getFile() + "\n");
            }
        }

        // The count is the size of the attempted set, failed creations included.
        actionLog.append("\n Created " + newMutations.size() + " new discussions");

        return failureDescriptions.toString();
    }

    private Set<SourceAnnotation> findNewMutationsSinceLastRun(List<SourceAnnotation> annotations, List<Discussion> existingDiscussions) {
        Set<SourceAnnotation> existingAnnotations = existingDiscussions
                .stream()
                .flatMap(this::toSourceAnnotation)
                .collect(toSet());

        // The set difference relies on SourceAnnotation equality: duplicate current annotations
        // collapse to one discussion, and annotations decoded from already resolved discussions
        // also count as existing, so they are not recreated.
        Set<SourceAnnotation> newMutations = new HashSet<>(annotations);
        newMutations.removeAll(existingAnnotations);
        return newMutations;
    }

    private void resolveDiscussionsWhereMutantsNoLongerExist(
            List<SourceAnnotation> annotations,
            DiscussionsApi discussionsApi,
            List<Discussion> existingDiscussions) throws GitLabApiException {
        for (Discussion discussion : existingDiscussions) {

            Set<SourceAnnotation> discusses = toSourceAnnotation(discussion).collect(toSet());

            // if we have an existing discussion that no longer exists in this run mark it as resolved
            if (! annotations.containsAll(discusses)) {
                resolveDiscussion(discussionsApi, discussion);
                actionLog.append("\nresolved discussion " + discussion.getId());
            }
        }
    }

    private void resolveDiscussion(DiscussionsApi discussionsApi, Discussion discussion) throws GitLabApiException {
        discussionsApi.resolveMergeRequestDiscussion(
                credentials.project(),
                credentials.mergeRequestIid(),
                discussion.getId(),
                true);
    }

    private Stream<SourceAnnotation> toSourceAnnotation(Discussion discussion) {
        return discussion.getNotes()
                .stream()
                .flatMap(this::noteToSourceAnnotation);
    }

    private Stream<SourceAnnotation> noteToSourceAnnotation(Note note) {
        // A note that fails to decode is logged and contributes no annotations, so one bad note
        // does not stop the others from being read.
        try {
            return encoder.decode(note.getBody());
        } catch (IOException | IllegalArgumentException ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
            actionLog.append("\nIOException deserializing from " + note.getId());
            return Stream.empty();
        }
    }

    private void uploadSummary(String summary, String unannotatedMutants) throws GitLabApiException {
        // The action log goes into an HTML comment so it stays hidden in the rendered note.
        String note = summary + "\n" + actionsLogComment();
        if (!unannotatedMutants.isEmpty()) {
            note += "Pitest was unable to create gitlab source annotations for the following mutants:\n" + unannotatedMutants;
        }
        gitLabApi.getNotesApi().createMergeRequestNote(credentials.project(), credentials.mergeRequestIid(), note);
    }

    private String actionsLogComment() {
        return "\n<!-- " + actionLog + " -->";
    }

    private boolean isPitestDiscussion(Discussion discussion) {
        // A single encoded note anywhere in the discussion, not only the first, is enough to claim
        // it.
        return discussion.getNotes().stream().anyMatch(this::isPitestNote);
    }

    private boolean isPitestNote(Note note) {
        return AnnotationEncoder.hasEncodedContent(note.getBody());
    }
}
