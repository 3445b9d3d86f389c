/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A resource on a file system: the disk, or the zip file system of an archive opened by
 * URIResourceFactory.
 */
public class FileResource implements Resource {
  private final Path path;

  FileResource(Path path) {
    this.path = path;
  }

  public static FileResource create(File file) {
    return new FileResource(file.getAbsoluteFile().toPath().normalize());
  }

  public static FileResource create(String path) {
    return create(new File(path));
  }

  public static FileResource createFromRoot(File root) throws FileNotFoundException {
    if (!root.isDirectory()) {
      throw new FileNotFoundException("Not a folder: " + root);
    }
    return create(root);
  }

  @Override
  public boolean exists() {
    return Files.exists(path);
  }

  @Override
  public boolean isDirectory() {
    return Files.isDirectory(path);
  }

  @Override
  public String getFilename() {
    return path.getFileName() == null ? "" : path.getFileName().toString();
  }

  @Override
  public String getPath() {
    return path.toString();
  }

  /**
   * A folder's URI has no trailing "/", so callers can append to it.
   */
  @Override
  public URI toURI() {
    String uri = path.toUri().toString();
    if (uri.endsWith("/") && path.getNameCount() > 0) {
      uri = uri.substring(0, uri.length() - 1);
    }
    return URI.create(uri);
  }

  @Override
  public File getFile() throws IOException {
    if (path.getFileSystem() != FileSystems.getDefault()) {
      throw new FileNotFoundException("Not on disk: " + toURI());
    }
    return path.toFile();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return Files.newInputStream(path);
  }

  @Override
  public Resource createRelative(String relativePath) {
    return new FileResource(path.resolve(relativePath).normalize());
  }

  @Override
  public Resource getParentResource() {
    return new FileResource(path.getParent());
  }

  @Override
  public Resource[] list(ResourceFilter filter) throws IOException {
    if (!isDirectory()) {
      return null;
    }
    List<Resource> result = new ArrayList<Resource>();
    try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
      for (Path child : children) {
        Resource resource = new FileResource(child);
        if (filter.accept(resource)) {
          result.add(resource);
        }
      }
    }
    return result.toArray(new Resource[0]);
  }

  @Override
  public String toString() {
    return toURI().toString();
  }
}
