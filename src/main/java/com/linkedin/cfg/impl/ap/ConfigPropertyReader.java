package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.model.ConfigProperty;

import java.io.IOException;
import java.util.List;

import org.xeril.util.io.resource.Resource;

/**
 * provides the means for reading a resource and obtaining the
 * properties contained within as some key value pair
 */
public interface ConfigPropertyReader {
    /**
     * load the configuration properties contained in the given source
     * @param source a source file which contains properties
     * @return a list of properties contained within the source
     * @throws IOException if there is an issue with the loading of the properties
     */
    List<ConfigProperty> load(Resource source) throws IOException;
}
