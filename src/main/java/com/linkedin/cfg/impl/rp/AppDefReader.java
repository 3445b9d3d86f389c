/*
 * Parses a definition XML resource into a list of RequiredProperty objects. Each property element
 * under configuration-definition in the definition namespace becomes one entry with its name, its
 * type (empty when absent), its default value and the source resource. The instance load method
 * and the static loadAppDef share one parsing path, and obtainValue picks the default value. JDOM
 * parse errors are logged and rethrown as IOException with the cause attached, so callers only
 * handle IOException.
 */
package com.linkedin.cfg.impl.rp;

import com.linkedin.cfg.impl.EmptyEntityResolver;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.impl.rp.app.RequiredPropertyReader;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.ValueString;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;

/**
 * A reader used to read the application property definition file.
 */
public class AppDefReader implements RequiredPropertyReader {
    private static final Log _log = Log.getLog(AppDefReader.class.getName());
    /**
     * Elements are looked up in this namespace only, so it must match the namespace AppDefWriter
     * writes.
     */
    private static final Namespace NS = Namespace.getNamespace("urn:com:linkedin:ns:configuration:definition:1.0");

    public static final String EXTENSION = ".def";

    /**
     * Delegates to the static loader so interface callers and static callers get identical
     * results.
     */
    public List<RequiredProperty> load(Resource source) throws IOException {
        return loadAppDef(source);
    }

    public static List<RequiredProperty> loadAppDef(Resource source) throws IOException {
        // A null source returns an immutable empty list, so callers must not add to the result in
        // that case.
        List<RequiredProperty> result = Collections.emptyList();
        if (source == null) {
            return result;
        }

        result = new ArrayList<RequiredProperty>();

        // The stream is decoded as UTF-8 explicitly, and try-with-resources closes the reader even
        // when parsing fails.
        try (Reader reader = new InputStreamReader(source.getInputStream(), "UTF-8")) {
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver(new EmptyEntityResolver());
            Document document = builder.build(reader);

            Element root = document.getRootElement();
            // The root element's own name is not checked; only its configuration-definition child
            // in NS is read, and property elements outside NS are skipped.
            Element compilation = root.getChild("configuration-definition", NS);

            for (Element property : (List<Element>)compilation.getChildren("property", NS)) {
                Value defaultValue = obtainValue(property);
                String type = property.getAttributeValue("type");
                // A missing type attribute is normalized to an empty string, so RequiredProperty
                // never receives a null type.
                if (type == null) type = "";
                String name = XmlUtils.getRequiredAttributeValue(property, "name");
                result.add(new RequiredProperty(name, type, defaultValue, source));
            }

            return result;
        } catch (JDOMException e) {
            _log.error("Error reading resource " + source.getPath(), e);
            // Wraps the JDOM error as the cause so the method signature can stay limited to
            // IOException.
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }

     /**
      * A default attribute wins over child content: a property with default="x" gives ValueString
      * "x" even if it has children. A property with neither gives null, meaning no default.
      */
     public static Value obtainValue(Element entry) {
        Attribute attribute = entry.getAttribute("default");
        if (attribute != null) {
            return new ValueString(attribute.getValue());
        }
        return entry.getChildren().isEmpty() ? null : XmlUtils.obtainValueObject(entry, NS);
    }
}
