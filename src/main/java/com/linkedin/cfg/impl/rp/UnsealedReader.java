/*
 * Parses a compiled configuration XML into RequiredProperty objects. Each property keeps its
 * compiled value and the set of contributors that supplied it. Property elements come from
 * configuration-compilation in the compiled namespace. Contributor elements nested in each
 * property are read from the source namespace and turned into Resolvable objects, each with its
 * name, its value, a file resource built from its source attribute, and the variable strategy.
 * load uses the Spring property bracketed strategy, while loadCfg accepts any strategy. A null or
 * missing source yields an empty list, and parse errors become IOException.
 */
package com.linkedin.cfg.impl.rp;

import com.linkedin.cfg.impl.EmptyEntityResolver;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.impl.ap.CfgReader;
import com.linkedin.cfg.impl.rp.app.RequiredPropertyReader;
import com.linkedin.cfg.model.BracketedVariableStrategy;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.Resolvable;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.VariableStrategy;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xeril.log.Log;
import org.xeril.util.io.resource.FileResource;
import org.xeril.util.io.resource.Resource;

/**
 * A reader used to read compiled configuration files together with the
 * contributors of each property.
 */
public class UnsealedReader implements RequiredPropertyReader {
    private static final Log _log = Log.getLog(CfgReader.class.getName());
    private static final Namespace NS = Namespace.getNamespace("urn:com:linkedin:ns:configuration:compiled:1.0");
    /**
     * Contributors live in a separate source namespace; contributor elements in NS would be
     * ignored.
     */
    private static final Namespace NS_SRC = Namespace.getNamespace("urn:com:linkedin:ns:configuration:source:1.0");

    public static final String EXTENSION = ".cfg";

    public List<RequiredProperty> load(Resource source) throws IOException {
        // Fixes the variable strategy to the Spring-style bracketed one for interface callers.
        return loadCfg(source, BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY);
    }

    public static List<RequiredProperty> loadCfg(Resource source, VariableStrategy strategy)
            throws IOException {
        // Both a null source and a nonexistent one return the immutable empty list, so an absent
        // compiled file is not treated as an error.
        List<RequiredProperty> result = Collections.emptyList();
        if (source == null) {
            return result;
        }
        if (!source.exists()) {
            return result;
        }

        result = new ArrayList<RequiredProperty>();

        try (Reader reader = new InputStreamReader(source.getInputStream(), "UTF-8")) {
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver(new EmptyEntityResolver());
            Document document = builder.build(reader);

            Element root = document.getRootElement();
            Element compilation = root.getChild("configuration-compilation", NS);

            for (Element property : (List<Element>)compilation.getChildren("property", NS)) {
                String type = property.getAttributeValue("type");
                if (type == null) type = "";
                String name = XmlUtils.getRequiredAttributeValue(property, "name");
                // The value comes from child content in NS only; unlike AppDefReader there is no
                // default attribute lookup.
                Value value = XmlUtils.obtainValueObject(property, NS);

                // The HashSet depends on Resolvable equality to merge contributors, and its
                // iteration order, not document order, sets the array order passed below.
                Set<Resolvable> contributors = new HashSet<Resolvable>();
                for (Element contributor : (List<Element>)property.getChildren("contributor", NS_SRC)) {
                    String contributorName = contributor.getAttributeValue("name");
                    // Contributor values are read with the overload that takes no namespace
                    // argument.
                    Value contributorValue = XmlUtils.obtainValueObject(contributor);
                    String contributorSource = contributor.getAttributeValue("source");
                    // Only the scheme-specific part of the source URI is used as the file path:
                    // source "file:/etc/app.properties" gives "/etc/app.properties".
                    contributors.add(new Resolvable(contributorName, contributorValue, contributorValue,
                            FileResource.create(URI.create(contributorSource).getSchemeSpecificPart()),
                            strategy));
                }
                result.add(new RequiredProperty(name, type, value, source,
                        contributors.toArray(new Resolvable[0])));
            }

            return result;
        } catch (JDOMException e) {
            // Logs with the resource path before wrapping, since the rethrown IOException has no
            // message of its own.
            _log.error("Error reading resource " + source.getPath(), e);
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
}
