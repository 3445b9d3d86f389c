/*
 * Resolves every external entity to empty text, so XML parsing never fetches outside files.
 */
package com.linkedin.cfg.impl;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** let's not call home! */
public class EmptyEntityResolver implements EntityResolver {
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
