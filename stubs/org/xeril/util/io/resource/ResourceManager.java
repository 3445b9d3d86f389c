/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

public interface ResourceManager {
  /**
   * Takes "file:" paths (relative ones against the root folder), file: and jar: URIs, and bare
   * paths relative to the loader's root.
   */
  Resource getResource(String path);
}
