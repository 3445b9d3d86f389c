package com.linkedin.cfg.impl;

import java.io.Closeable;
import java.io.IOException;

public class Utils {
    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only an IOException from close is swallowed; unchecked exceptions still
                // propagate.
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private Utils() {
    }
}
