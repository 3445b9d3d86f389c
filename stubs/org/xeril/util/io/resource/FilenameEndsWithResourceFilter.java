/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

public class FilenameEndsWithResourceFilter implements ResourceFilter {
  private final String suffix;

  public FilenameEndsWithResourceFilter(String suffix) {
    this.suffix = suffix;
  }

  @Override
  public boolean accept(Resource resource) {
    return resource.getFilename().endsWith(suffix);
  }
}
