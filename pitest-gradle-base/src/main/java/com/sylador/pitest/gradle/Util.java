package com.sylador.pitest.gradle;

import java.io.File;

public class Util {
  /**
   * Convert path strings with {@code /} to match the OS file separator.
   *
   * @param path The path string
   * @return The path with {@code /} replaced with the OS separator
   */
  public static String forOs(final String path) {
    // Only forward slashes change. Where the separator is already "/", the path is returned
    // unchanged.
    return path.replace("/", File.separator);
  }
}
