/*
 * Reads a fabric XML resource into configuration properties: first the named properties, then
 * wildcard properties matched by name and type patterns. The static loadFabric does the work and
 * load delegates to it. A null or missing resource returns the immutable empty list, and parse
 * errors are logged and rethrown as IOExceptions.
 */
package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.impl.EmptyEntityResolver;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.WildcardProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;

/**
 *  implementation of ConfigPropertyReader which reads
 *  properties and wildcards from a fabric file
 */
public class FabricReader implements ConfigPropertyReader {
    private static final Log _log = Log.getLog(FabricReader.class.getName());
    private static final Namespace CONFIG_NS = Namespace.getNamespace("urn:com:linkedin:ns:configuration:fabric:1.0");
    /**
     * Wildcards use their own namespace but are read from the same properties element as ordinary
     * properties.
     */
    private static final Namespace WILDCARD_NS = Namespace.getNamespace("urn:com:linkedin:ns:configuration:wildcard:1.0");
    
    
    public static final String EXTENSION = ".fabric";

    public List<ConfigProperty> load(Resource source) throws IOException {
        return loadFabric(source);
    }

    /**
     * Load the given resource as a fabric file
     * @return the ConfigProperties encoded in the fabric file of the given resource
     */
    public static List<ConfigProperty> loadFabric(Resource source) throws IOException {
        // This is the immutable empty result for a null or absent resource, so callers must not
        // add to it.
        List<ConfigProperty> result = Collections.emptyList();
        if (source == null) {
            return result;
        }
        if (!source.exists()) {
            return result;
        }

        result = new ArrayList<ConfigProperty>();

        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver(new EmptyEntityResolver());
            // The raw byte stream goes straight to the parser, so the encoding is detected from
            // the document instead of being fixed to UTF-8.
            Document document = builder.build(source.getInputStream());

            Element root = document.getRootElement();
            Element properties = root.getChild("properties", CONFIG_NS);

            // All named properties are appended in document order before any wildcard.
            for (Element property : (List<Element>) properties.getChildren("property", CONFIG_NS)) {
                String name = XmlUtils.getRequiredAttributeValue(property, "name");
                result.add(new AvailableProperty(name, XmlUtils.obtainValueObject(property, CONFIG_NS), source));
            }
            
            for (Element property : (List<Element>) properties.getChildren("wildcard", WILDCARD_NS)) {
                // Both attributes are optional regular expressions, and a wildcard needs no name.
                String name = property.getAttributeValue("name");
                String type = property.getAttributeValue("type");
                
                // A missing attribute falls back to ALL; for example, type "int.*" with no name
                // gives name pattern ALL and type pattern int.*. An invalid regex throws an
                // uncaught PatternSyntaxException.
                Pattern namePattern = name == null ? WildcardProperty.ALL : Pattern.compile(name);
                Pattern typePattern = type == null ? WildcardProperty.ALL : Pattern.compile(type);
                
                result.add(new WildcardProperty(namePattern, typePattern, XmlUtils.obtainValueObject(property, WILDCARD_NS), source));
            }

            return result;
        } catch (JDOMException e) {
            _log.error("Error reading resource " + source.getPath(), e);
            // This IOException has no message and carries the parse error only as its cause.
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
}
