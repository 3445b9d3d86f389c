/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ResourceManagerImpl implements ResourceManager {
  private final File rootDir;
  private final ResourceLoaderImpl loader;

  /**
   * The temp folder is taken for the library's callers; this stand-in needs no scratch space.
   */
  public ResourceManagerImpl(File tmpDir, File rootDir, ResourceLoaderImpl loader) {
    this.rootDir = rootDir;
    this.loader = loader;
  }

  @Override
  public Resource getResource(String path) {
    if (path.startsWith("file:")) {
      // "file:" + a plain path, or a file: URI such as one of Resource.toURI()
      File file;
      try {
        URI uri = new URI(path);
        file = new File(uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath());
      } catch (URISyntaxException e) {
        file = new File(path.substring("file:".length()));
      }
      return FileResource.create(file.isAbsolute() ? file : new File(rootDir, file.getPath()));
    }
    if (path.startsWith("jar:")) {
      try {
        return URIResourceFactory.DEFAULT.createResource(URI.create(path));
      } catch (UnsupportedURIException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    return loader.getResource(path);
  }
}
