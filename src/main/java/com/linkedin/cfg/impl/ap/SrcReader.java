/*
 * Parses a source XML document into configuration properties. Each property element in the
 * configuration namespace under configuration-source becomes an AvailableProperty, and each
 * wildcard element in the wildcard namespace becomes a WildcardProperty that matches properties by
 * name and type patterns. Values are read by XmlUtils.obtainValueObject using the element's own
 * namespace. All explicit properties come before all wildcards in the result.
 */
package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.impl.EmptyEntityResolver;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.WildcardProperty;

import java.io.IOException;
import java.io.InputStream;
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
 * Reads source files and generates available properties
 */
public class SrcReader implements ConfigPropertyReader {

  private static final Log _log = Log.getLog(SrcReader.class.getName());
  /**
   * Elements are matched by namespace URI, so property or wildcard elements in any other namespace
   * are ignored.
   */
  private static final Namespace CONFIG_NS =
    Namespace.getNamespace("urn:com:linkedin:ns:configuration:source:1.0");
  private static final Namespace WILDCARD_NS =
    Namespace.getNamespace("urn:com:linkedin:ns:configuration:wildcard:1.0");


  public static final String EXTENSION = ".src";

  @Override
  public List<ConfigProperty> load(final Resource source) throws IOException {
    return loadSource(source);
  }

  /**
   * Reads the source file and returns the list of available properties specified
   * 
   * @param source
   * @return the list of available properties specified in the source file
   * @throws IOException
   */
  public static List<ConfigProperty> loadSource(final Resource source) throws IOException {
    // A null or missing resource returns an immutable empty list rather than throwing.
    List<ConfigProperty> result = Collections.emptyList();
    if (source == null) {
      return result;
    }

    if (!source.exists()) {
      return result;
    }

    result = new ArrayList<ConfigProperty>();

    // Try-with-resources closes the stream whether parsing succeeds or fails.
    try (InputStream in = source.getInputStream()) {
      SAXBuilder builder = new SAXBuilder();
      builder.setEntityResolver(new EmptyEntityResolver());

      final Document document = builder.build(in);
      final Element root = document.getRootElement();

      // The root element's name is not checked; only its first configuration-source child in the
      // configuration namespace is read.
      Element compilation = root.getChild("configuration-source", CONFIG_NS);

      // read available properties first
      for (Element property : (List<Element>) compilation.getChildren("property", CONFIG_NS)) {
        String name = XmlUtils.getRequiredAttributeValue(property, "name");
        result.add(new AvailableProperty(name, XmlUtils.obtainValueObject(property, CONFIG_NS), source));
      }
      
      for (Element property : (List<Element>) compilation.getChildren("wildcard", WILDCARD_NS)) {
        String name = property.getAttributeValue("name");
        String type = property.getAttributeValue("type");

        // A missing name or type attribute matches everything through WildcardProperty.ALL.
        // Otherwise the attribute is compiled as a regular expression, so name="db\..*" matches
        // names starting with "db.", and an invalid pattern raises PatternSyntaxException rather
        // than IOException.
        Pattern namePattern = name == null ? WildcardProperty.ALL : Pattern.compile(name);
        Pattern typePattern = type == null ? WildcardProperty.ALL : Pattern.compile(type);

        result.add(new WildcardProperty(namePattern, typePattern, XmlUtils.obtainValueObject(property,
                                                                                             WILDCARD_NS), source));
      }
      
      return result;
    }
    catch (JDOMException e) {
      // The parse error is kept as the cause of the IOException that is thrown.
      _log.error("Error reading resource " + source.getPath(), e);
      final IOException ex = new IOException();
      ex.initCause(e);
      throw ex;
    }
  }
}
