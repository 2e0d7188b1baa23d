package com.sylador.pitest.gradle;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.provider.Property;

/**
 * Common base class with shared functionality for all plugins.
 *
 */
public class BasePlugin {

  /**
   * Set {@code prop} to the value of {@code env} if {@code env} exists. If it does not exist, then
   * nothing is done.
   *
   * @param prop the property
   * @param env the system property or environment variable
   */
  public void setIfPresent(final Property<String> prop, final String env) {
    // The identity conversion stores the raw string unchanged.
    setIfPresent(prop, env, Function.identity());
  }

  /**
   * Set {@code prop} to the value of {@code env}. If {@code env} does not exist then nothing is
   * done. The value is converted via {@code conv}, which takes the {@code String} value of
   * {@code env} as its input.
   *
   * @param prop the property to set
   * @param env The system property or environment variable to search for
   * @param conv A conversion function to convert from string to {@code T}
   * @param <T> The type of the property being set
   */
  public <T> void setIfPresent(final Property<T> prop, final String env, final Function<String, T> conv) {
    final String value = envValue(env);
    if (value != null) {
      // conv runs only for a present value, so the property keeps its existing value or convention
      // when the key is unset.
      prop.set(conv.apply(value));
    }
  }

  /**
   * Search for {@code key} in system properties or environment variables
   *
   * @param key the key to search for
   * @return the value for {@code key} or {@code null} if {@code key} cannot be resolved
   */
  protected String envValue(final String key) {
    // A system property takes precedence, and the environment is read only when no system property
    // exists. A system property set to an empty string still wins. Returns null when neither is
    // set.
    return Optional.ofNullable(System.getProperty(key)).orElseGet(() -> System.getenv(key));
  }

  /**
   * @param project The project the task belongs to
   * @param task The task to mark
   */
  protected void markPitestFilesAsInput(final Project project, final Task task) {
    // The file list is computed once, at this call, so pitest tasks added afterwards are not seen.
    // Declaring the files as inputs makes Gradle rerun the task when they change.
    task.getInputs()
        .files(findInputFiles(project));
  }

  /**
   * @param project Project to search for PIT report files
   * @return a list of all PIT report files in {@code project}
   */
  private List<File> findInputFiles(final Project project) {
    // This takes every output file of every pitest task, not just report files, and may hold
    // repeats.
    return pitestTasks(project).flatMap(t -> t.getOutputs()
          .getFiles()
          .getFiles()
          .stream())
        .collect(Collectors.toList());
  }

  /**
   * @param project The project
   * @return All tasks in {@code project} that invoke the PIT plugins
   */
  protected Set<Task> pitestTaskSet(final Project project) {
    // The set collapses tasks reached from more than one project.
    return pitestTasks(project).collect(Collectors.toSet());
  }

  private Stream<Task> pitestTasks(final Project project) {
    // Includes this project and all subprojects that apply either pitest plugin id. The lookup is
    // recursive from each matching project, so a task can be found more than once.
    return project.getAllprojects()
        .stream()
        .filter(p ->
          p.getPlugins()
              .hasPlugin("info.solidsoft.pitest")
              || p.getPlugins()
              .hasPlugin("pl.droidsonroids.pitest")
        )
        .flatMap(p -> p.getTasksByName("pitest", true)
            .stream());
  }
}
