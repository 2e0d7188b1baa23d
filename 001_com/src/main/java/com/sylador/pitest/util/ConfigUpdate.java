package com.sylador.pitest.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.pitest.mutationtest.config.ReportOptions;

public class ConfigUpdate {

  public static void addTestSourceDirs(ReportOptions toModify) {
    Collection<Path> sourcePaths = toModify.getSourcePaths();

    // Guesses test directories by replacing every "main" in the absolute path with "test". For
    // example, /p/src/main/java becomes /p/src/test/java. Guesses that do not exist are dropped.
    Set<Path> guessed = sourcePaths.stream()
        .map(sourcePath -> sourcePath.toFile().getAbsolutePath())
        .filter(name -> name.contains("main"))
        .map(name -> name.replace("main", "test"))
        .map(dir -> Paths.get(dir))
        .filter(dir -> Files.exists(dir))
        .collect(Collectors.toSet());

    // Keeps the original source paths alongside the guesses.
    guessed.addAll(sourcePaths);

    toModify.setSourceDirs(guessed);
  }

}
