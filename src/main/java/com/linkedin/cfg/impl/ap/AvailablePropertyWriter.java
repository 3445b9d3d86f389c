package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.model.Property;

import java.io.IOException;
import java.util.List;

import org.xeril.util.io.resource.Resource;

/**
 * Provides simple interface for any class that outputs AvailableProperty's to persistent storage
 */
public interface AvailablePropertyWriter {
    /**
     * Writes the given properties to the resource, replacing whatever it held before.
     */
    void save(Resource resource, List<? extends Property> properties) throws IOException;
}
