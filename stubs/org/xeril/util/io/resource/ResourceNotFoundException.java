/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

import java.io.IOException;
import java.net.URI;

public class ResourceNotFoundException extends IOException {
  public ResourceNotFoundException(URI uri) {
    super("Resource not found: " + uri);
  }
}
