/*
 * Stand-in for the org.xeril logging library, which no registry serves: only what this project
 * calls.
 */
package org.xeril.log;

public enum Level {
  DEBUG, INFO, WARN, ERROR
}
