/*
 * Writes properties to a source XML file in the layout SrcReader reads: an application root
 * holding configuration-source, with one property element per item that carries a name attribute
 * and the saved value. For resolved properties, the whole contributor tree is flattened into
 * contributor elements in the "src"-prefixed namespace under the property. Output is
 * pretty-printed UTF-8 and replaces the resource's file.
 */
package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.Resolvable;
import com.linkedin.cfg.model.ResolvedProperty;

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

public class SrcWriter implements AvailablePropertyWriter {

  private static final Namespace CONFIG_NS =
    Namespace.getNamespace("urn:com:linkedin:ns:configuration:source:1.0");
  /**
   * Same URI as CONFIG_NS but bound to the prefix "src" and declared on the root, so contributor
   * elements are serialized with that prefix.
   */
  private static final Namespace SOURCE_NS =
    Namespace.getNamespace("src", "urn:com:linkedin:ns:configuration:source:1.0");

  public static final String EXTENSION = ".src";

  @Override
  public void save(final Resource source, final List<? extends Property> list) throws IOException {
    Element application = new Element("application", CONFIG_NS);
    application.addNamespaceDeclaration(SOURCE_NS);
    Element src = new Element("configuration-source", CONFIG_NS);
    Document document = new Document(application);
    application.addContent(src);

    for (Property p : list) {
      final Element property = new Element("property", CONFIG_NS);
      property.setAttribute(new Attribute("name", p.getName()));

      XmlUtils.saveValue(property, p.getValue().getConfiguration(), CONFIG_NS);

      // Only ResolvedProperty items get contributor elements; other properties hold just their
      // value.
      if (p instanceof ResolvedProperty) {
        final ResolvedProperty rp = (ResolvedProperty) p;
        final Resolvable contributor = rp.getContributor();
        collectContributors(property, contributor);
      }
      src.addContent(property);
    }

    final Format format = Format.getPrettyFormat();
    format.setEncoding("UTF-8");
    final XMLOutputter serializer = new XMLOutputter(format);
    // Writes through the resource's file, and try-with-resources closes the stream even if
    // serialization fails.
    try (FileOutputStream out = new FileOutputStream(source.getFile())) {
      serializer.output(document, out);
    }
  }

  /**
   * Appends contributors in depth-first pre-order as siblings directly under the property, not
   * nested. A tree A with children B and C, where B has child D, becomes A, B, D, C. Each stores
   * its name, source URI and original value, saved with a null namespace.
   */
  private void collectContributors(final Element property, final Resolvable contributor) {
    final Element alternative = new Element("contributor", SOURCE_NS);
    alternative.setAttribute(new Attribute("name", contributor.getName()));
    alternative.setAttribute(new Attribute("source", contributor.getSource().toURI().toString()));
    XmlUtils.saveValue(alternative, contributor.getOriginal().getConfiguration(), null);
    property.addContent(alternative);
    for (Resolvable ap : contributor.getContributors()) {
      collectContributors(property, ap);
    }
  }

}
