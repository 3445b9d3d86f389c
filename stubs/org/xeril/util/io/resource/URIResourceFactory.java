/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.util.Collections;

/**
 * Makes resources of file: URIs and of jar:file:...!/entry URIs, whose archive it opens with the
 * JDK's zip file system.
 */
public class URIResourceFactory {
  public static final URIResourceFactory DEFAULT = new URIResourceFactory();

  public Resource createResource(URI uri) throws UnsupportedURIException {
    if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
      return FileResource.create(new File(uri.getPath()));
    }
    String spec = uri.getRawSchemeSpecificPart();
    int separator = spec.indexOf("!/");
    if (!"jar".equals(uri.getScheme()) || separator < 0) {
      throw new UnsupportedURIException("Unsupported URI " + uri);
    }
    URI archive = URI.create("jar:" + spec.substring(0, separator));
    FileSystem fileSystem;
    try {
      fileSystem = FileSystems.newFileSystem(archive, Collections.<String, Object>emptyMap());
    } catch (FileSystemAlreadyExistsException e) {
      fileSystem = FileSystems.getFileSystem(archive);
    } catch (IOException | FileSystemNotFoundException e) {
      throw new UnsupportedURIException("Unable to open archive of " + uri + ": " + e);
    }
    return new FileResource(fileSystem.getPath(URI.create(spec.substring(separator + 1)).getPath()));
  }
}
