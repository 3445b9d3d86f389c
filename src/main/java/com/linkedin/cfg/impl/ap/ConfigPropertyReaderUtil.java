package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.model.ConfigProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.xeril.util.io.resource.Resource;

/**
 * util class for obtaining a ConfigPropertyReader
 */

public class ConfigPropertyReaderUtil {

    /**
     * get a config properties reader for the given source file
     * @param source some source that contains properties
     * @return a ConfigPropertyReader for this source
     */
    public static ConfigPropertyReader obtainConfigPropertyReader(Resource source) {
        // Unlike the readers themselves, this fails fast on a null or missing source.
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (!source.exists()) {
            throw new IllegalArgumentException("source does not exist: " + source.toURI());
        }

        String filename = source.getFilename();
        // Suffixes are checked in this order; the first match wins, and the match is
        // case-sensitive.
        if (filename.endsWith(CfgReader.EXTENSION)) {
            return new CfgReader();
        } else if (filename.endsWith(FabricReader.EXTENSION)) {
            return new FabricReader();
        } else if (filename.endsWith(SrcReader.EXTENSION)) {
            return new SrcReader();
        } else if (filename.endsWith(PropertyFileReader.EXTENSION)) {
            return new PropertyFileReader();
        } else if (filename.endsWith(SpringConfigReader.EXTENSION)) {
            return new SpringConfigReader();
        } else {
             // An unrecognised extension gets a reader that yields nothing, rather than throwing.
             return NULL;
        }
    }

    /**
     * A single shared instance, which works because it holds no state.
     */
    private static ConfigPropertyReader NULL = new ConfigPropertyReader() {
        /** always return a empty list */
        public List<ConfigProperty> load(Resource source) throws IOException {
            return Collections.emptyList();
        }
    };

    private ConfigPropertyReaderUtil() {
    }
}
