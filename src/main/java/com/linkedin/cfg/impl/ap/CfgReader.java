/*
 * Reads a compiled cfg XML resource into a list of available properties, and load simply delegates
 * to the static loadCfg. A null or missing resource yields the immutable empty list. A parse
 * failure is logged and rethrown as an IOException that wraps the JDOM cause.
 */
package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.impl.EmptyEntityResolver;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;

/**
 *  implementation of ConfigPropertyReader which reads
 *  properties from a cfg file
 */
public class CfgReader implements ConfigPropertyReader {
    private static final Log _log = Log.getLog(CfgReader.class.getName());
    public static final String EXTENSION = ".cfg";

    /**
     * Child elements are matched only in this namespace, so same-named elements in any other
     * namespace are skipped.
     */
    private static final Namespace NS = Namespace.getNamespace("urn:com:linkedin:ns:configuration:compiled:1.0");
    
    public List<ConfigProperty> load(Resource source) throws IOException {
        return loadCfg(source);
    }

    /**
     * Load the given resource as a cfg file
     * @return the AvailableProperties encoded in the cfg file of the given resource
     */
    public static List<ConfigProperty> loadCfg(Resource source) throws IOException {
        // This starts as the shared immutable empty list, which callers must not modify; a fresh
        // list replaces it only once the resource exists.
        List<ConfigProperty> result = Collections.emptyList();
        if (source == null) {
            return result;
        }
        if (!source.exists()) {
            return result;
        }

        result = new ArrayList<ConfigProperty>();

        // The stream is decoded as UTF-8 and closed on every exit, including a thrown exception.
        try (Reader reader = new InputStreamReader(source.getInputStream(), "UTF-8")) {
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver(new EmptyEntityResolver());
            Document document = builder.build(reader);

            Element root = document.getRootElement();
            Element compilation = root.getChild("configuration-compilation", NS);
            for (Element property : (List<Element>) compilation.getChildren("property", NS)) {
                String name = XmlUtils.getRequiredAttributeValue(property, "name");
                // Each property records the resource it came from, and the list keeps document
                // order.
                result.add(new AvailableProperty(name, XmlUtils.obtainValueObject(property, NS), source));
            }
            return result;
        } catch (JDOMException e) {
            _log.error("Error reading resource " + source.getPath(), e);
            // The IOException has no message of its own, so the parse error reaches callers only
            // as its cause.
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
}
