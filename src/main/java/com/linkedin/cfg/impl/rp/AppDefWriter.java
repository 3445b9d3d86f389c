/*
 * Serializes a list of RequiredProperty into definition XML: an application root carrying name and
 * version, one configuration-definition element, and one property element per entry. String
 * defaults become a default attribute, other values are written as child content by
 * XmlUtils.saveValue, and a null value leaves the property without a default. The document is
 * pretty-printed as UTF-8 into the file behind the resource, replacing its contents.
 */
package com.linkedin.cfg.impl.rp;

import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.ValueString;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;

/**
 * A writer used to write the application property definition file.
 */
public class AppDefWriter{
    /**
     * Must equal the namespace AppDefReader reads, or a written file yields no properties when
     * read back.
     */
    private static final Namespace DEFINED_NS = Namespace.getNamespace("urn:com:linkedin:ns:configuration:definition:1.0");
    private static final Log _log = Log.getLog(AppDefWriter.class.getName());


    /**
     * Instance entry point that forwards to the static saveAppDef.
     */
    public void save(Resource source, List<RequiredProperty> list, String name, String version)
            throws IOException {

        saveAppDef(source, list, name, version);
    }

    public static void saveAppDef(Resource source, List<RequiredProperty> list,
                                  String name, String version) throws IOException {

        Element application = new Element("application", DEFINED_NS);
        application.setAttribute(new Attribute("name", name));
        application.setAttribute(new Attribute("version", version));
        Document document = new Document(application);
        Element cd = new Element("configuration-definition", DEFINED_NS);
        application.addContent(cd);

        for (RequiredProperty p : list) {
            Element property = new Element("property", DEFINED_NS);
            property.setAttribute(new Attribute("name", p.getName()));
            // The type is written as given; AppDefReader turns a missing type back into an empty
            // string.
            property.setAttribute(new Attribute("type", p.getType()));
            Value value = p.getValue();
            if (value != null) {
                // ValueString defaults go into the attribute form that AppDefReader.obtainValue
                // checks first; any other Value type goes to child elements.
                if (value instanceof ValueString) {
                    property.setAttribute(new Attribute("default",
                            ((ValueString)value).getConfiguration()));
                } else {
                    XmlUtils.saveValue(property, value.getConfiguration(), DEFINED_NS);
                }
            }
            cd.addContent(property);
        }
        // Pretty format with an explicit UTF-8 encoding keeps the written bytes consistent with
        // the UTF-8 decoding used by the readers.
        Format format = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        XMLOutputter serializer = new XMLOutputter(format);
        // Requires a file-backed resource; FileOutputStream truncates an existing file before
        // writing, and the finally block closes the stream even if serialization fails.
        FileOutputStream out = new FileOutputStream(source.getFile());
        try {
            serializer.output(document, out);
        } finally {
            out.close();
        }
    }
}
