/*
 * Stand-in for the org.xeril resource library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.util.io.resource;

public interface ResourceFilter {
  boolean accept(Resource resource);
}
