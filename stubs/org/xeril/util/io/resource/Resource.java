/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * A file or a folder, on disk or inside an archive.
 */
public interface Resource {
  boolean exists();

  boolean isDirectory();

  String getFilename();

  String getPath();

  URI toURI();

  /**
   * Fails for a resource that is not on disk.
   */
  File getFile() throws IOException;

  InputStream getInputStream() throws IOException;

  /**
   * ".." goes up one level and a name goes down one.
   */
  Resource createRelative(String relativePath);

  Resource getParentResource();

  /**
   * The children accepted by the filter, one level deep; null when this is not a folder.
   */
  Resource[] list(ResourceFilter filter) throws IOException;
}
