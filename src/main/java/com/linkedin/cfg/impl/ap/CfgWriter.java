package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.Resolvable;
import com.linkedin.cfg.model.ResolvableWildcard;
import com.linkedin.cfg.model.ResolvedProperty;
import com.linkedin.cfg.model.ValueRuntimeResolvable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xeril.util.io.resource.Resource;

/**
 * writes properties as a cfg document
 */
public class CfgWriter implements AvailablePropertyWriter {
    /**
     * Must match the namespace CfgReader reads with, or saved files cannot be loaded back.
     */
    private static final Namespace COMPILED_NS = Namespace.getNamespace("urn:com:linkedin:ns:configuration:compiled:1.0");
    private static final Namespace SOURCE_NS = Namespace.getNamespace("src", "urn:com:linkedin:ns:configuration:source:1.0");

    public static final String EXTENSION = ".cfg";

    private final String name;
    private final String version;

    /**
     * @param name name of the application
     * @param version version of the application
     */
    public CfgWriter(String name, String version) {
        // Both values are written as attributes of the root element, so neither may be null.
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }

        if (version == null) {
            throw new IllegalArgumentException("version is null");
        }


        this.name = name;
        this.version = version;
    }

    /**
     * @return the name of the application
     */
    public String getName() {
        return name;
    }

    /**
     * @return the version of the application
     */
    public String getVersion() {
        return version;
    }

    /**
     * Save to the given resource the list of properties
     * as a cfg document
     * @param source the resource at which to save
     * @param list the properties to save
     */
    public void save(Resource source, List<? extends Property> list) throws IOException {
        Element application = new Element("application", COMPILED_NS);
        application.addNamespaceDeclaration(SOURCE_NS);
        application.setAttribute(new Attribute("name", name));
        application.setAttribute(new Attribute("version", version));
        Document document = new Document(application);

        Element cc = new Element("configuration-compilation", COMPILED_NS);
        application.addContent(cc);

        for (Property p : list) {
            Element property;

            // Identity check against the shared marker: these properties are written by name only,
            // with no value.
            if (p.getValue() == ValueRuntimeResolvable.INSTANCE) {
                property = new Element("runtime-property", COMPILED_NS);
                property.setAttribute(new Attribute("name", p.getName()));
            } else {
                property = new Element("property", COMPILED_NS);
                property.setAttribute(new Attribute("name", p.getName()));
                // Any other property must have a non-null value here.
                XmlUtils.saveValue(property, p.getValue().getConfiguration(), COMPILED_NS);
            }

            // The chain of contributors is written flat, in depth-first order, beneath the
            // property element.
            if (p instanceof ResolvedProperty) {
                ResolvedProperty rp = (ResolvedProperty)p;
                Resolvable contributor = rp.getContributor();
                collectContributors(property, contributor);
            }

            cc.addContent(property);
        }

        Format format = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        XMLOutputter serializer = new XMLOutputter(format);
        // Overwrites the target file, and the stream is closed even if serialization fails.
        try (FileOutputStream out = new FileOutputStream(source.getFile())) {
            serializer.output(document, out);
        }
    }

    /**
     * a recursive function that walks the contributors from a given resolved property
     * @param property the xml element under which the contributors should be added
     * @param contributor the current property to search for contributors 
     */
    private void collectContributors(Element property, Resolvable contributor) {
        String name = contributor.getName();

        // placeholders are not written, but their contributors are still walked
        if (!name.startsWith("com.linkedin.cfg.model.placeholder_")) {
            Element alternative;

            if (contributor instanceof ResolvableWildcard) {
                alternative = new Element("wildcard", SOURCE_NS);
            } else {
                alternative = new Element("contributor", SOURCE_NS);
            }
            alternative.setAttribute(new Attribute("name", contributor.getName()));
            // Every contributor that gets written must have a source.
            alternative.setAttribute(new Attribute("source", contributor.getSource().toURI().toString()));
            
            if (contributor.getOriginal() != null) {
                // A null namespace writes the value outside the compiled namespace, next to the
                // source-namespace attributes.
                XmlUtils.saveValue(alternative, contributor.getOriginal().getConfiguration(), null);
            }
            property.addContent(alternative);
        }

        for (Resolvable ap : contributor.getContributors()) {
            collectContributors(property, ap);
        }
    }
}
