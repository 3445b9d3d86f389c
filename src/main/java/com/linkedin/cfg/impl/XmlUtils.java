/*
 * Converts between JDOM configuration elements and the Value model, and scans configuration
 * resources for properties and components. Parsing starts at obtainValueObject. It unwraps
 * property-like wrappers and handles list, set, map, props, instanceDescriptors, mapping-ref and
 * null itself. It passes nested content to constructValue and bean forms to
 * obtainValueBeanOrFactory. Writing runs the other way: save builds a document of properties,
 * saveValue turns each configuration object back into elements, and collectContributors appends
 * the chain of contributors. The other readers parse a resource and return entry elements by key,
 * ${...} placeholders as required properties, component wiring, or property attributes.
 */
package com.linkedin.cfg.impl;

import com.linkedin.cfg.impl.rp.model.Component;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.Resolvable;
import com.linkedin.cfg.model.ResolvedProperty;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.ValueBean;
import com.linkedin.cfg.model.ValueFactoryBean;
import com.linkedin.cfg.model.ValueFactoryBeanReference;
import com.linkedin.cfg.model.ValueInstanceDescriptors;
import com.linkedin.cfg.model.ValueList;
import com.linkedin.cfg.model.ValueMap;
import com.linkedin.cfg.model.ValueMappingRef;
import com.linkedin.cfg.model.ValueNull;
import com.linkedin.cfg.model.ValueProps;
import com.linkedin.cfg.model.ValueRuntimeResolvable;
import com.linkedin.cfg.model.ValueSet;
import com.linkedin.cfg.model.ValueString;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.NodeList;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;
import org.xml.sax.SAXException;

public class XmlUtils {
  /**
   * Used only by serialize, to report an element that could not be written.
   */
  private static final Log _log = Log.getLog(XmlUtils.class.getName());

  /**
   * Passes a null namespace, so the namespace check in the two-argument form is skipped.
   */
  public static Value obtainValueObject(Element entry) {
    return obtainValueObject(entry, null);
  }

  /**
   * Works in two steps: a property, wildcard or contributor wrapper either yields its value
   * attribute directly or is replaced by its first child element, and the resulting element is
   * then dispatched by name. Names not handled here are tried as bean, factory-bean or
   * factory-bean-ref, and anything else throws IllegalArgumentException. When ns is given, the
   * entry must be in that namespace.
   */
  public static Value obtainValueObject(Element entry, Namespace ns) {
    //property, wildcard and contributor elements carry a value attribute or wrap a single value element
    if (ns != null && ! ns.equals(entry.getNamespace())) {
      // The message carries the pretty-printed element, as every parse error in this class does,
      // so the offending XML can be found.
      throw new IllegalArgumentException("Bad namespace \n" + serialize(entry));
    }
    // A value attribute takes priority over child elements, e.g. <property name="a" value="x"/>
    // becomes ValueString "x" and any children are ignored.
    if ("property".equals(entry.getName()) || "wildcard".equals(entry.getName()) || "contributor".equals(entry.getName())) {
      Attribute attribute = entry.getAttribute("value");
      if (attribute != null) {
        return new ValueString(attribute.getValue());
      } else {
        // Only the first child element is used and later ones are ignored; a wrapper with neither
        // a value attribute nor a child makes get(0) throw IndexOutOfBoundsException.
        entry = (Element) entry.getChildren(null, ns).get(0);
      }
    }
    final String nodeName = entry.getName();

    // List items can be nested structures, so each child is converted by constructValue into a
    // plain String, List, Set, Map or a bean or factory Value.
    if ("list".equals(nodeName)) {
      ValueList valueList = new ValueList();
      for (Element value: (List<Element>) entry.getChildren(null, ns)) {
        valueList.getConfiguration().add(constructValue(value, ns));
      }
      return valueList;
    } else if ("set".equals(nodeName)) {
      ValueSet valueSet = new ValueSet();
      // Only <value> children count here, each contributing its text; nested structures inside a
      // set are not read by this branch.
      for (Element value: (List<Element>) entry.getChildren("value", ns)) {
        valueSet.getConfiguration().add(value.getText());
      }
      return valueSet;
    } else if ("map".equals(nodeName)) {
      ValueMap valueMap = new ValueMap();
      // Each <entry> must carry a key attribute or getRequiredAttributeValue throws; its value may
      // be a value attribute or a single nested element, both resolved by constructValue.
      for (Element property: (List<Element>) entry.getChildren("entry", ns)) {
        String key = getRequiredAttributeValue(property, "key");
        valueMap.getConfiguration().put(key, constructValue(property, ns));
      }
      return valueMap;
    } else if ("props".equals(nodeName)) {
      ValueProps valueProps = new ValueProps();
      // Props entries are flat: both key and value must be attributes, and a missing one throws
      // rather than falling back to nested content.
      for (Element property: (List<Element>) entry.getChildren("entry", ns)) {
        String key = getRequiredAttributeValue(property, "key");
        String value = getRequiredAttributeValue(property, "value");
        valueProps.getConfiguration().setProperty(key, value);
      }
      return valueProps;
    } else if ("instanceDescriptors".equals(nodeName)) {
      ValueInstanceDescriptors valueInstanceDescriptors = new ValueInstanceDescriptors();
      // Each <instance> becomes its own key-to-value map in document order; missing key or value
      // attributes are not checked and are stored as null.
      for (Element i: (List<Element>) entry.getChildren("instance", ns)) {
        Map<String, String> instance = new HashMap<String, String>();
        for (Element e: (List<Element>) i.getChildren("entry", ns)) {
          instance.put(e.getAttributeValue("key"), e.getAttributeValue("value"));
        }
        valueInstanceDescriptors.getInstances().add(instance);
      }
      return valueInstanceDescriptors;
    } else if ("mapping-ref".equals(nodeName)) {
      // The map and key attributes are required. The default comes from the default attribute as a
      // string; otherwise the first child element is parsed recursively; with neither, the default
      // stays null.
      String mapRef = getRequiredAttributeValue(entry, "map");
      String mapKey = getRequiredAttributeValue(entry, "key");
      String defaultAttr = entry.getAttributeValue("default");
      Value defaultValue = null;
      if (defaultAttr != null) {
        defaultValue = new ValueString(defaultAttr);
      } else {
        // The loop breaks after one pass, so only the first child element becomes the default.
        for (Element child: (List<Element>) entry.getChildren(null, ns)) {
          defaultValue = obtainValueObject(child);
          break;
        }
      }
      //<mapping-ref map="" key="" default=""/>
      return new ValueMappingRef(new ValueString(mapRef), mapKey, defaultValue);
    } else if ("null".equals(nodeName)) {
      // The shared ValueNull.NULL instance is returned; saveValue recognizes it by identity when
      // writing it back as <null/>.
      return ValueNull.NULL;
    }
    //bean
    //or factory-bean
    //or factory-bean-ref
    Value beanValue = obtainValueBeanOrFactory(entry, ns);
    // A null result means the element matched none of the bean forms either, so it is reported as
    // unrecognized.
    if (beanValue != null) {
      return beanValue;
    } else {
      throw new IllegalArgumentException("Unrecognized element \n" + serialize(entry));
    }
  }

  /**
   * Turns nested content into plain Java objects rather than Value wrappers. An entry resolves to
   * its value attribute or its first child, a value to its text, and list and set to all child
   * elements converted recursively. A map resolves to its entry children keyed by the key
   * attribute. Other names fall back to the bean forms.
   */
  private static Object constructValue(Element element, Namespace ns) {
    String nodeName = element.getName();
    if ("entry".equals(nodeName)) {
      // For example <entry key="k" value="v"/> yields "v", while <entry
      // key="k"><list>…</list></entry> yields the List built from its first child.
      if (element.getAttributeValue("value") != null) {
        return element.getAttributeValue("value");
      } else {
        return constructValue((Element) element.getChildren(null, ns).get(0), ns);
      }
    } else if ("value".equals(nodeName)) {
      // getValue returns the full text content, including text of any descendants, so
      // <value>abc</value> yields "abc".
      return element.getValue();
    } else if ("list".equals(nodeName)) {
      List<Object> list = new ArrayList<Object>();
      // All child elements are taken here, whatever their name, and each must itself be a form
      // this method accepts.
      for (Element value: (List<Element>)element.getChildren()) {
        list.add(constructValue(value, ns));
      }
      return list;
    } else if ("set".equals(nodeName)) {
      Set<Object> set = new HashSet<Object>();
      for (Element value: (List<Element>) element.getChildren()) {
        set.add(constructValue(value, ns));
      }
      return set;
    } else if ("map".equals(nodeName)) {
      Map<String, Object> map = new HashMap<String, Object>();
      for (Element value: (List<Element>) element.getChildren("entry", ns)) {
        // Unlike the map branch of obtainValueObject, the key is not required here, so an entry
        // without one is stored under a null key.
        map.put(value.getAttributeValue("key"), constructValue(value, ns));
      }
      return map;
    }
    Value beanValue = obtainValueBeanOrFactory(element, ns);
    if (beanValue != null) {
      return beanValue;
    } else {
      throw new IllegalArgumentException("Unrecognized element \n" + serialize(element));
    }
  }

  /**
   * Returns null for any other element name so that each caller can report it with its own
   * message. Bean properties may be either a value attribute or a nested <list> of <value> texts.
   * Both factory forms collect <arg-value> texts in document order.
   */
  private static Value obtainValueBeanOrFactory(Element element, Namespace ns) {
    String nodeName = element.getName();
    if ("bean".equals(nodeName)) {
      //<bean class="...">
      //  <property name="" value=""/> or <property name=""><list>
      //</bean>
      ValueBean valueBean = new ValueBean(element.getAttributeValue("class"));
      for (Element property: (List<Element>) element.getChildren("property", ns)) {
        // When the value attribute is present the name becomes mandatory, and the value is read
        // again through the required-attribute check.
        String s = property.getAttributeValue("value");
        if (s != null) {
          String n = getRequiredAttributeValue(property, "name");
          String v = getRequiredAttributeValue(property, "value");
          valueBean.getProperties().put(n, v);
        } else {
          // A <list> child is the only nested form accepted for a bean property; maps, sets or
          // nested beans make the whole bean malformed.
          Element listElement = property.getChild("list", ns);
          if (listElement != null) {
            List<String> l = new ArrayList<String>();
            for (Element v : (List<Element>) listElement.getChildren("value", ns)) {
              l.add(v.getText());
            }
            String name = getRequiredAttributeValue(property, "name");
            valueBean.getProperties().put(name, l);
          } else {
            throw new IllegalArgumentException("Malformed bean element \n" + serialize(element));
          }
        }
      }
      return valueBean;
    } else if ("factory-bean".equals(nodeName)) {
      //<factory-bean class="com.linkedin.ditto.app.QueryModelDalFactory" method="getInstance">
      //  <arg-value>coreQuery</arg-value>
      //</factory-bean>
      String factoryClass = element.getAttributeValue("class");
      // Class and method attributes are read without checks, so a missing one reaches
      // ValueFactoryBean as null.
      String factoryMethod = element.getAttributeValue("method");
      List<String> arguments = new ArrayList<String>();
      for (Element argument: (List<Element>) element.getChildren("arg-value", ns)) {
        arguments.add(argument.getText());
      }
      return new ValueFactoryBean(factoryClass, factoryMethod, arguments);
    } else if ("factory-bean-ref".equals(nodeName)) {
      //<factory-bean-ref method="getValue" bean-ref="liWglShellFactory">
      //  <arg-value>...</arg-value>
      //</factory-bean-ref>
      String factoryMethod = element.getAttributeValue("method");
      // As with factory-bean, missing attributes are passed through as null; arguments keep
      // document order.
      String beanRef = element.getAttributeValue("bean-ref");
      List<String> arguments = new ArrayList<String>();
      for (Element argument: (List<Element>) element.getChildren("arg-value", ns)) {
        arguments.add(argument.getText());
      }
      return new ValueFactoryBeanReference(beanRef, factoryMethod, arguments);
    }
    return null;

  }

  /**
   * Builds an application root in COMPILED_NS that also declares SOURCE_NS and holds one
   * configuration-source element with one child per property, in list order. Runtime-resolved
   * values become runtime-property elements carrying only a name; all others become property
   * elements whose value is written by saveValue. The finished document then overwrites the
   * resource's file.
   */
  public static void save(Resource source, List<? extends Property> list, Namespace COMPILED_NS, Namespace SOURCE_NS) throws IOException {
    Element application = new Element("application", COMPILED_NS);
    application.addNamespaceDeclaration(SOURCE_NS);
    Element src = new Element("configuration-source", COMPILED_NS);
    Document document = new Document(application);
    application.addContent(src);

    for (Property p: list) {
      Element property;
      // Compared by identity with the singleton, so only ValueRuntimeResolvable.INSTANCE selects
      // the runtime-property form.
      if (p.getValue() == ValueRuntimeResolvable.INSTANCE) {
        property = new Element("runtime-property", COMPILED_NS);
        property.setAttribute(new Attribute("name", p.getName()));
      } else {
        property = new Element("property", COMPILED_NS);
        property.setAttribute(new Attribute("name", p.getName()));
        saveValue(property, p.getValue().getConfiguration(), COMPILED_NS);
      }
      // For resolved properties the contributor chain is appended inside the property element,
      // after its value content.
      if (p instanceof ResolvedProperty) {
        ResolvedProperty rp = (ResolvedProperty) p;
        Resolvable contributor = rp.getContributor();
        collectContributors(property, contributor, SOURCE_NS);
      }
      src.addContent(property);
    }
    // Same pretty UTF-8 format as serialize, so saved files and error messages print elements
    // identically.
    Format format = Format.getPrettyFormat();
    format.setEncoding("UTF-8");
    XMLOutputter serializer = new XMLOutputter(format);
    // The file is fully overwritten with UTF-8 pretty-printed output, and the stream is closed.
    try (FileOutputStream out = new FileOutputStream(source.getFile())) {
      serializer.output(document, out);
    }
  }

  /**
   * Walks the contributor tree depth-first and adds every contributor as a flat sibling under the
   * property, not nested. For example, contributor A with contributors B (which has C) and D
   * yields contributor elements A, B, C, D in that order.
   */
  public static void collectContributors(Element property, Resolvable contributor, Namespace SOURCE_NS) {
    Element alternative = new Element("contributor", SOURCE_NS);
    alternative.setAttribute(new Attribute("name", contributor.getName()));
    alternative.setAttribute(new Attribute("source", contributor.getSource().toURI().toString()));
    // Only the contributor element is placed in SOURCE_NS; its value elements are created with a
    // null namespace.
    saveValue(alternative, contributor.getOriginal().getConfiguration(), null);
    property.addContent(alternative);
    // Recursion ends at contributors whose getContributors is empty.
    for (Resolvable ap: contributor.getContributors()) {
      collectContributors(property, ap, SOURCE_NS);
    }
  }

  /**
   * Inverse of the parsers: a String becomes a value attribute on e, and every other supported
   * type appends one child element to e. Strings inside lists and sets become <value> children,
   * while other items recurse with the list or set element as the target. A null or unsupported
   * value throws IllegalArgumentException.
   */
  public static void saveValue(Element e, Object value, Namespace ns) {
    if (value instanceof String) {
      // For example, map {"a": "b"} is written as <map><entry key="a" value="b"/></map>, which the
      // map parsers read back through the value attribute.
      e.setAttribute(new Attribute("value", (String) value));
    } else if (value instanceof List) {
      Element list = new Element("list", ns);
      for (Object object: (List)value) {
        if (object instanceof String) {
          Element v = new Element("value", ns);
          v.setText((String) object);
          list.addContent(v);
        } else {
          // A non-string item is written into the list element itself, e.g. a bean item becomes a
          // <bean> child of <list>, and a nested List becomes an inner <list>.
          saveValue(list, object, ns);
        }
      }
      e.addContent(list);
    } else if (value instanceof Set) {
      Element set = new Element("set", ns);
      for (Object object: (Set) value) {
        if (object instanceof String) {
          Element v = new Element("value", ns);
          v.setText((String) object);
          set.addContent(v);
        } else {
          saveValue(set, object, ns);
        }
      }
      e.addContent(set);
    } else if (value instanceof Properties) {
      // This branch must stay before the Map branch because Properties implements Map; keys are
      // cast to String, so a non-String key throws ClassCastException.
      Element map = new Element("props", ns);
      for (Map.Entry<Object, Object> entry: ((Properties) value).entrySet()) {
        Element el = new Element("entry", ns);
        el.setAttribute(new Attribute("key", (String)entry.getKey()));
        saveValue(el, entry.getValue(), ns);
        map.addContent(el);
      }
      e.addContent(map);
    } else if (value instanceof Map) {
      // Each entry value recurses, so string values become value attributes and structured values
      // become a single child of the entry, matching what constructValue reads.
      Element map = new Element("map", ns);
      for (Map.Entry<String, Object> entry: ((Map<String, Object>) value).entrySet()) {
        Element el = new Element("entry", ns);
        el.setAttribute(new Attribute("key", entry.getKey()));
        saveValue(el, entry.getValue(), ns);
        map.addContent(el);
      }
      e.addContent(map);
    } else if (value instanceof ValueBean) {
      // String properties become a value attribute and List properties a nested <list> of <value>
      // elements, the two shapes obtainValueBeanOrFactory accepts.
      ValueBean bean = (ValueBean) value;
      Element b = new Element("bean", ns);
      b.getAttributes().add(new Attribute("class", bean.getClazz()));
      for (Map.Entry<String, Object> entry: bean.getProperties().entrySet()) {
        Element p = new Element("property", ns);
        p.getAttributes().add(new Attribute("name", entry.getKey()));
        saveValue(p, entry.getValue(), ns);
        b.getChildren().add(p);
      }
      e.addContent(b);
    } else if (value instanceof ValueFactoryBean) {
      ValueFactoryBean factoryBean = (ValueFactoryBean) value;
      Element fb = new Element("factory-bean", ns);
      fb.getAttributes().add(new Attribute("class", factoryBean.getClazz()));
      fb.getAttributes().add(new Attribute("method", factoryBean.getMethod()));
      if (!factoryBean.getArguments().isEmpty()) {
        for (String argument: factoryBean.getArguments()) {
          Element av = new Element("arg-value", ns);
          av.setText(argument);
          fb.addContent(av);
        }
      }
      e.addContent(fb);
    } else if (value instanceof ValueFactoryBeanReference) {
      ValueFactoryBeanReference factoryBeanRef = (ValueFactoryBeanReference) value;
      Element fb = new Element("factory-bean-ref", ns);
      fb.getAttributes().add(new Attribute("bean-ref", factoryBeanRef.getBean()));
      fb.getAttributes().add(new Attribute("method", factoryBeanRef.getMethod()));
      if (!factoryBeanRef.getArguments().isEmpty()) {
        for (String argument: factoryBeanRef.getArguments()) {
          Element av = new Element("arg-value", ns);
          av.setText(argument);
          fb.addContent(av);
        }
      }
      e.addContent(fb);
    } else if (value instanceof ValueInstanceDescriptors) {
      ValueInstanceDescriptors instanceDescriptors = (ValueInstanceDescriptors) value;
      Element id = new Element("instanceDescriptors", ns);
      for (Map<String, String> instance: instanceDescriptors.getInstances()) {
        Element i = new Element("instance", ns);
        for (Map.Entry<String, String> entry: instance.entrySet()) {
          Element ee = new Element("entry", ns);
          ee.getAttributes().add(new Attribute("key", entry.getKey()));
          ee.getAttributes().add(new Attribute("value", entry.getValue()));
          i.getChildren().add(ee);
        }
        id.getChildren().add(i);
      }
      e.addContent(id);
    } else if (value instanceof ValueMappingRef) {
      // The map attribute is written from getMapRef().toString(). A ValueString default goes into
      // the default attribute, and any other non-null default is written as a nested element from
      // its configuration, mirroring the two default forms the parser reads.
      ValueMappingRef mappingRef = (ValueMappingRef) value;
      //<mapping-ref map="" key="" default=""/>
      Element mapRefElem = new Element("mapping-ref", ns);
      mapRefElem.getAttributes().add(new Attribute("map", mappingRef.getMapRef().toString()));
      mapRefElem.getAttributes().add(new Attribute("key", mappingRef.getKey()));

      Value defaultValue = mappingRef.getDefault();
      if (defaultValue instanceof ValueString) {
        mapRefElem.getAttributes().add(new Attribute("default", defaultValue.toString()));
      } else if (defaultValue != null) {
        saveValue(mapRefElem, defaultValue.getConfiguration(), ns);
      }
      e.addContent(mapRefElem);
    } else if (value == ValueNull.NULL) {
      e.addContent(new Element("null", ns));
    } else {
      // Reached by null as well as by types not listed above; the message includes the value's
      // toString.
      throw new IllegalArgumentException("Unrecognized value " + value);
    }
  }

  /**
   * Used mainly to build error messages; on IOException it logs a warning and returns whatever
   * text was written before the failure, possibly an empty string.
   */
  public static String serialize(Element element) {
    Format format = Format.getPrettyFormat();
    format.setEncoding("UTF-8");
    XMLOutputter serializer = new XMLOutputter(format);
    StringWriter writer = new StringWriter();
    try {
      serializer.output(element, writer);
    } catch (IOException e) {
      _log.warn("Unable to serialize element", e);
    }
    return writer.toString();
  }

  /**
   * Parses the resource and returns every entry element at any depth keyed by its key attribute;
   * later entries with the same key replace earlier ones, and a missing key maps to null. Stored
   * entries have their namespaces reset first.
   */
  @SuppressWarnings({"unchecked"})
  public static Map<String, Element> getConfiguration(Resource source) throws IOException, JDOMException {
    final Map<String, Element> config = new HashMap<String, Element>();

    SAXBuilder builder = createSAXBuilderWithEmptyEntityResolver();
    Document document = builder.build(source.getInputStream());

    Element root = document.getRootElement();
    fetchConfiguration(root, config);

    return config;
  }

  /**
   * Parses the resource, strips namespaces, reference attributes and comments, prints selected
   * elements as text, and scans that text for ${...} placeholders. Each placeholder occurrence
   * becomes one RequiredProperty of the given type and resource, grouped by placeholder name.
   */
  public static Map<String, List<RequiredProperty>> obtainRequiredProperties(Resource resource, String type) throws IOException {
    SAXBuilder builder = createSAXBuilderWithEmptyEntityResolver();
    InputStream inputStream = resource.getInputStream();
    Document document;
    try {
      document = builder.build(inputStream);
    } catch (JDOMException e) {
      // Parse errors are rethrown as IOException with only the message, so the declared exception
      // type stays IOException.
      throw new IOException(e.getMessage());
    }
    Element root = document.getRootElement();
    // Because cleaning runs first, placeholders that appear only in removed attributes or comments
    // are never reported.
    cleanXml(root);

    Format format = Format.getPrettyFormat();
    // The pretty format puts each child element on its own line, which lets the line-by-line scan
    // in getRequiredProperties see each start tag's attributes together.
    XMLOutputter outputter = new XMLOutputter(format);
    List<String> data = new ArrayList<String>();
    fetchXmlData(root, data, outputter);
    return getRequiredProperties(resource, type, data);
  }

  /**
   * Every JDOM parse in this class uses this builder; getPropertiesFromFabric parses with DOM and
   * configures its own parser features instead.
   */
  public static SAXBuilder createSAXBuilderWithEmptyEntityResolver() {
    SAXBuilder builder = new SAXBuilder();
    builder.setEntityResolver(new EmptyEntityResolver());
    return builder;
  }

  /**
   * Depth-first walk that captures the first bean, component, entry, componentsList or dynAlias
   * element on each path as one printed string and does not descend into it. For example
   * <beans><bean><entry/></bean></beans> yields one string for the bean and none for the inner
   * entry. The root itself is never captured.
   */
  private static void fetchXmlData(Element element, List<String> data, XMLOutputter outputter) {
    for (Object o : element.getChildren()) {
      if (o instanceof Element) {
        Element e = (Element) o;
        if ("bean".equals(e.getName())) {
          data.add(outputter.outputString(e));
        } else if ("component".equals(e.getName())) {
          data.add(outputter.outputString(e));
        } else if ("entry".equals(e.getName())) {
          data.add(outputter.outputString(e));
        } else if ("componentsList".equals(e.getName())) {
          data.add(outputter.outputString(e));
        } else if ("dynAlias".equals(e.getName())) {
          data.add(outputter.outputString(e));
        } else {
          fetchXmlData(e, data, outputter);
        }
      }
    }
  }

  /**
   * Applies to this element and, through the recursion at the end, to every descendant: each loses
   * its namespace, comment content is dropped, and the listed reference attributes are removed
   * only from elements with the matching name.
   */
  private static void cleanXml(Element element) {
    element.setNamespace(Namespace.NO_NAMESPACE);
    if ("wire".equals(element.getName()) && element.getAttribute("bean-value") != null) {
      element.removeAttribute("bean-value");
    }
    if ("property".equals(element.getName()) && element.getAttribute("ref") != null) {
      element.removeAttribute("ref");
    }
    if ("bean".equals(element.getName()) && element.getAttribute("depends-on") != null) {
      element.removeAttribute("depends-on");
    }
    if ("component".equals(element.getName()) && element.getAttribute("depends-on") != null) {
      element.removeAttribute("depends-on");
    }
    if ("entry".equals(element.getName()) && element.getAttribute("key-ref") != null) {
      element.removeAttribute("key-ref");
    }
    if ("ref".equals(element.getName()) && element.getAttribute("bean") != null) {
      element.removeAttribute("bean");
    }

    // Removes only this element's direct comment nodes; deeper comments are removed when the
    // recursion below reaches their parent.
    element.removeContent(new Filter() {
      @Override
      public boolean matches(Object obj) {
        return obj instanceof Comment;
      }
    });

    for (Object o: element.getChildren()) {
      if (o instanceof Element) {
        cleanXml((Element) o);
      }
    }
  }

  /**
   * Scans each fragment line by line. A line such as value="${host}:${port}" has count 2 and
   * yields keys host and port, each mapped to a new RequiredProperty. A key seen again on any line
   * or fragment appends another entry to its list.
   */
  private static Map<String, List<RequiredProperty>> getRequiredProperties(Resource source, String type, List<String> xmlList) {
    Map<String, List<RequiredProperty>> map = new HashMap<String, List<RequiredProperty>>();
    for (String xml : xmlList) {
      String[] lines = xml.split("\n");
      for (String line : lines) {
        // Removes any carriage return left at the end of a line after splitting CRLF output at \n.
        line = line.replace("\r", "");
        int count = getCount(line);
        // Rebuilt for each line because the number of groups depends on that line's count; a count
        // of 0 gives an empty pattern that matches, but the loop below then adds nothing.
        Pattern p = Pattern.compile(getPattern(count));
        Matcher matcher = p.matcher(line);
        // The pattern needs count closed ${…} groups, so a line with more "${" than complete
        // placeholders does not match and contributes no keys.
        if (matcher.find()) {
          for (int i=1; i<=count; i++) {
            // Groups come back left to right; "${}" yields an empty-string key.
            String key = matcher.group(i);
            if (! map.containsKey(key)) {
              map.put(key, new ArrayList<RequiredProperty>());
            }
            map.get(key).add(new RequiredProperty(key, type, source));
          }
        }
      }
    }
    return map;
  }

  /**
   * Reads only direct children of the root in one fixed namespace: all component elements first,
   * then all componentsList elements, each in document order. Their id, location and
   * descriptors-ref attributes may be null. Wires without a property-name are skipped.
   */
  @SuppressWarnings({"unchecked"})
  public static List<Component> obtainComponents(Resource source) throws IOException, JDOMException {
    List<Component> components = new ArrayList<Component>();
    Namespace linNs = Namespace.getNamespace("http://www.linkedin.com/lispring");

    SAXBuilder builder = createSAXBuilderWithEmptyEntityResolver();
    Document document = builder.build(source.getInputStream());

    Element beans = document.getRootElement();
    // Wires are direct <wire> children, mapping property-name to property-value.
    for (Element componentElement : (List<Element>) beans.getChildren("component", linNs)) {
      String id = componentElement.getAttributeValue("id");
      String location = componentElement.getAttributeValue("location");
      Component component = new Component(id, location);
      for (Element wire : (List<Element>) componentElement.getChildren("wire", linNs)) {
        String name = wire.getAttributeValue("property-name");
        if (name == null) continue; // wires without a property name are skipped
        String value = wire.getAttributeValue("property-value");
        component.getWires().put(name, value);
      }
      components.add(component);
    }
    // A componentsList gathers wires from every <common> child into a single component, and also
    // records its descriptors-ref attribute.
    for (Element componentsListElement : (List<Element>) beans.getChildren("componentsList", linNs)) {
      String id = componentsListElement.getAttributeValue("id");
      String location = componentsListElement.getAttributeValue("location");
      String descriptorsRef = componentsListElement.getAttributeValue("descriptors-ref");
      Component component = new Component(id, location, descriptorsRef);
      for (Element common : (List<Element>) componentsListElement.getChildren("common", linNs)) {
        for (Element wire : (List<Element>) common.getChildren("wire", linNs)) {
          String name = wire.getAttributeValue("property-name");
          if (name == null) continue; // wires without a property name are skipped
          String value = wire.getAttributeValue("property-value");
          component.getWires().put(name, value);
        }
      }
      components.add(component);
    }
    return components;
  }

  public static List<AvailableProperty> getPropertiesFromCfg2(Resource source) {
    List<AvailableProperty> result = new ArrayList<AvailableProperty>();

    return result;
  }

  /**
   * Parses with DOM and turns each <property> element, at any depth below the document element and
   * in document order, into an AvailableProperty built from its name and value attributes.
   */
  public static List<AvailableProperty> getPropertiesFromFabric(Resource source) throws ParserConfigurationException,
          IOException, SAXException {
    List<AvailableProperty> result = new ArrayList<AvailableProperty>();

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // keep external entities and DTDs from being resolved
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    dbf.setExpandEntityReferences(false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    org.w3c.dom.Document doc = db.parse(source.getInputStream());
    doc.getDocumentElement().normalize();
    org.w3c.dom.Element topologyElement = doc.getDocumentElement();
    // getElementsByTagName searches all descendants, so property elements nested inside other
    // elements are included too.
    NodeList nodeList = topologyElement.getElementsByTagName("property");
    for (int i=0; i<nodeList.getLength(); i++) {
      org.w3c.dom.Element element = (org.w3c.dom.Element) nodeList.item(i);
      result.add(new AvailableProperty(element.getAttribute("name"), new ValueString(element.getAttribute("value")), source));
    }
    return result;
  }

  /**
   * Looks the attribute up in no namespace. A null element, null name or absent attribute throws
   * IllegalArgumentException; an attribute that is present but empty is returned as is.
   */
  public static String getRequiredAttributeValue(Element element, String name) {
    if (element == null) {
      throw new IllegalArgumentException("Element cannot be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Name cannot be null");
    }
    String result = element.getAttributeValue(name);
    if (result == null) {
      throw new IllegalArgumentException("Unrecognized element \n" + XmlUtils.serialize(element));
    }
    return result;
  }

  /**
   * The attribute must be in the given namespace, so an unprefixed attribute, which has no
   * namespace, is not found when a real namespace is passed.
   */
  public static String getRequiredAttributeValue(Element element, String name, Namespace namespace) {
    if (element == null) {
      throw new IllegalArgumentException("Element cannot be null");
    }
    if (name == null) {
      throw new IllegalArgumentException("Name cannot be null");
    }
    if (namespace == null) {
      throw new IllegalArgumentException("Namespace cannot be null");
    }
    String result = element.getAttributeValue(name, namespace);
    if (result == null) {
      throw new IllegalArgumentException("Unrecognized element \n" + XmlUtils.serialize(element));
    }
    return result;
  }

  /**
   * Counts "${" occurrences by splitting on them: "a=${x} b=${y}" splits into three pieces, giving
   * 2, and "${x}" gives ["", "x}"], so 1. String.split drops trailing empty pieces, so a "${" at
   * the very end of a line adds nothing. Null gives 0.
   */
  private static int getCount(String str) {
    if (str ==null) return 0;
    String[] split = str.split("\\$\\{");
    return split.length -1;
  }

  private static String getPattern(int count) {
    // Each group stops at the first "}", so text after a placeholder never joins its name. For
    // count 2 and "a=${x} b=${y}" the pattern is .*\$\{([^}]*)\}.*\$\{([^}]*)\}.* and gives x and y.
    final String shortPattern = "\\$\\{([^}]*)\\}";

    // A count of 0 returns the empty string, because the closing .* is added only after at least
    // one placeholder group.
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<count; i++) {
      sb.append(".*").append(shortPattern);
    }
    if (sb.length() > 0) {
      sb.append(".*");
    }
    return sb.toString();
  }

  /**
   * Entry names are matched ignoring case, so ENTRY and Entry also count. The walk stops at an
   * entry, so entries nested inside another entry are never stored separately.
   */
  @SuppressWarnings("unchecked")
  private static void fetchConfiguration(Element element, Map<String, Element> config) {
    if (element != null) {
      if ("entry".equalsIgnoreCase(element.getName())) {
        String key = element.getAttributeValue("key");
        // Namespaces of the entry and all its descendants are reset before it is stored.
        resetNamespace(element);
        config.put(key,element);
      } else {              //recursive check for this element
        List<Element> children = element.getChildren();
        for (Element child : children) {
          fetchConfiguration(child, config);
        }
      }
    }
  }

  /**
   * Recursively, an element with a blank prefix is moved to no namespace, one with prefix "lin" to
   * the XML namespace, and any other prefix is left unchanged.
   */
  @SuppressWarnings("unchecked")
  private static void resetNamespace(Element e) {
    if (e != null) {
      String p= e.getNamespacePrefix();

      if (p != null) {
        if (p.trim().length() == 0) {
          e.setNamespace(Namespace.NO_NAMESPACE);
        } //if ns is "lin" then we need to reset it to XMLnamespace
        else if (p.trim().equals("lin")) {
          e.setNamespace(Namespace.XML_NAMESPACE);
        }
      }

      List<Element> children = e.getChildren();
      for (Element ch : children) {
        resetNamespace(ch);
      }
    }
  }
}
