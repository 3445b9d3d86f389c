/*
 * Stand-in for the org.xeril utility library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util;

public class Utils {
  /**
   * Null-safe compare; null sorts first.
   */
  public static <T extends Comparable<T>> int compare(T a, T b) {
    if (a == null) {
      return b == null ? 0 : -1;
    }
    return b == null ? 1 : a.compareTo(b);
  }

  private Utils() {
  }
}
