/*
 * Checked exception for a failure while reading an application, built from a message, a cause or
 * both.
 */
package com.linkedin.cfg.impl;

/**
 * Failure while reading an application.
 */
public class ToolException extends Exception {
    public ToolException(String message) {
        super(message);
    }

    public ToolException(Throwable cause) {
        super(cause);
    }

    public ToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
