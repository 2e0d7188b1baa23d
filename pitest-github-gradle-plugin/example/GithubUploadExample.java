import com.sylador.pitest.gradle.github.GithubExtension;

import java.io.File;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does Gradle's part of a build that uses the plug-in: Gradle's ProjectBuilder makes a project,
 * the plug-in is applied by its id, pitestGithub is set and pitest-github-upload runs.
 * Arguments: base URL, repository (owner/name), pull request number, head sha, token, reports directory.
 */
public class GithubUploadExample {

    public static void main(String[] args) throws Exception {
        Project project = ProjectBuilder.builder()
                .withProjectDir(Files.createTempDirectory("pitest-github-example").toFile())
                .build();
        project.getPluginManager().apply("com.sylador.pitest.github");

        GithubExtension github = project.getExtensions().getByType(GithubExtension.class);
        github.getBaseUrl().set(args[0]);
        github.getRepoName().set(args[1]);
        github.getPullRequestId().set(Integer.valueOf(args[2]));
        github.getSha().set(args[3]);
        github.getRepoToken().set(args[4]);
        github.getPitestReportPaths().from(new File(args[5]).getAbsoluteFile());

        Task upload = project.getTasks().getByName("pitest-github-upload");
        upload.getActions().forEach(action -> action.execute(upload));
        System.out.println("pitest-github-upload done");
    }
}
