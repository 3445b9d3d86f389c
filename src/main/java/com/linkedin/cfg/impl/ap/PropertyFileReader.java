package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.ValueString;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.xeril.util.io.resource.Resource;

/**
 * implements ConfigPropertyReader in which serialization
 * is done via the properties file
 */
public class PropertyFileReader implements ConfigPropertyReader {

    public static final String EXTENSION = ".properties";

    public List<ConfigProperty> load(Resource source) throws IOException {
        return loadPropertyFile(source);
    }

    /**
     * Load the given resource as a properties file (java.util.Properties format)
     * @param source the source of the properties
     * @return the ConfigPropertys encoded in the properties file of the given resource
     */
    public static List<ConfigProperty> loadPropertyFile(Resource source) throws IOException {
        List<ConfigProperty> list = Collections.emptyList();
        if (source == null) {
            return list;
        }
        if (!source.exists()) {
            return list;
        }
        list = new ArrayList<ConfigProperty>();
        
        Properties props = new Properties();
        // Properties.load on a stream reads ISO-8859-1 with escapes.
        try (InputStream in = source.getInputStream()) {
            props.load(in);
        }

        // Entries come back in hash order, not in file order, and every value is read as a plain
        // string.
        for (Object k : props.keySet()) {
            String key = (String) k;
            list.add(new AvailableProperty(key, new ValueString(props.getProperty(key)), source));
        }

        return list;
    }
}
