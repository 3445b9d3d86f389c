/*
 * Checked exception for failures while building configuration files, constructed from a message, a
 * cause or both of them.
 */
package com.linkedin.cfg.standalone;

/**
 * Failure while building configuration files.
 */
public class ConfigBuilderException extends Exception {
  public ConfigBuilderException(String message) {
    super(message);
  }

  public ConfigBuilderException(Throwable cause) {
    super(cause);
  }

  public ConfigBuilderException(String message, Throwable cause) {
    super(message, cause);
  }
}
