package com.sylador.pitest.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.pitest.mutationtest.config.ReportOptions;

public class ConfigUpdate {

  private static final String SRC_MAIN = "src" + File.separator + "main";
  private static final String SRC_TEST = "src" + File.separator + "test";

  public static void addTestSourceDirs(ReportOptions toModify) {
    Collection<Path> sourcePaths = toModify.getSourcePaths();

    // Guesses test directories by replacing the last src/main segment of the absolute path with
    // src/test. For example, /p/src/main/java becomes /p/src/test/java. Guesses that do not exist
    // are dropped.
    Set<Path> guessed = sourcePaths.stream()
        .map(sourcePath -> sourcePath.toFile().getAbsolutePath())
        .filter(name -> name.contains(SRC_MAIN))
        .map(name -> name.substring(0, name.lastIndexOf(SRC_MAIN)) + SRC_TEST
            + name.substring(name.lastIndexOf(SRC_MAIN) + SRC_MAIN.length()))
        .map(dir -> Paths.get(dir))
        .filter(dir -> Files.exists(dir))
        .collect(Collectors.toSet());

    // Keeps the original source paths alongside the guesses.
    guessed.addAll(sourcePaths);

    toModify.setSourceDirs(guessed);
  }

}
