/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

/**
 * Finds bare paths below a root resource.
 */
public class ResourceLoaderImpl {
  private final Resource root;

  public ResourceLoaderImpl(Resource root) {
    this.root = root;
  }

  public Resource getResource(String path) {
    return root.createRelative(path);
  }
}
