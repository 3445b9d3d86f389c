/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource.internal;

public class PathUtils {
  /**
   * Joins two paths with exactly one "/" between them.
   */
  public static String addPaths(String path1, String path2) {
    if (path1.endsWith("/")) {
      path1 = path1.substring(0, path1.length() - 1);
    }
    if (path2.startsWith("/")) {
      path2 = path2.substring(1);
    }
    return path1 + "/" + path2;
  }

  private PathUtils() {
  }
}
