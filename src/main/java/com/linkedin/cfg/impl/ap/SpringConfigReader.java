/*
 * Parses a Spring-style XML bean file whose first bean takes a map as its constructor argument,
 * and turns each map entry into an AvailableProperty tied to the source resource. Loading parses
 * the document and rewrites element namespaces, so that unprefixed elements lose their namespace
 * and elements with one particular prefix move to the XML namespace. It then walks root, bean,
 * constructor-arg and map. Each entry is converted by obtainValueObject, which picks a Value
 * subtype from the entry's value attribute or its first matching child, and recurses through
 * constructValue and obtainValueBean for nested collections and beans.
 */
package com.linkedin.cfg.impl.ap;

import com.linkedin.cfg.impl.EmptyEntityResolver;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.ValueBean;
import com.linkedin.cfg.model.ValueFactoryBean;
import com.linkedin.cfg.model.ValueFactoryBeanReference;
import com.linkedin.cfg.model.ValueInstanceDescriptors;
import com.linkedin.cfg.model.ValueList;
import com.linkedin.cfg.model.ValueMap;
import com.linkedin.cfg.model.ValueNull;
import com.linkedin.cfg.model.ValueProps;
import com.linkedin.cfg.model.ValueSet;
import com.linkedin.cfg.model.ValueString;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;

/**
 * Reads springconfig files and returns a list of AvailableProperty
 * 
 */
public class SpringConfigReader implements ConfigPropertyReader {

  private static final Log    _log       = Log.getLog(SpringConfigReader.class.getName());
  public static final String  EXTENSION  = ".springconfig";

  /**
   * Delegates to the static loader, so the same parsing is available with or without a reader
   * instance.
   */
  @Override
  public List<ConfigProperty> load(final Resource source) throws IOException {
    return loadSpringConfig(source);
  }

  /**
   * From a single springconfig file, scan its Map<String, XXX> managedMap constructs and
   * convert them into AvailableProperty instances.
   * 
   * @param source
   * @return the list of AvailableProperty
   * @throws IOException
   */
  public static List<ConfigProperty> loadSpringConfig(final Resource source) throws IOException {
    // A null or missing resource yields an immutable empty list, not an exception; a parse failure
    // is the only case that throws.
    List<ConfigProperty> results = Collections.emptyList();
    if (source == null) {
      return results;
    }

    if (!source.exists()) {
      return results;
    }

    // A mutable list replaces the empty one only once the resource is known to exist.
    results = new ArrayList<ConfigProperty>();

    Map<String, Value> config = new HashMap<String, Value>();
    try {
      // parse the springconfig file
      Reader reader = new InputStreamReader(source.getInputStream(), "UTF-8");
      SAXBuilder builder = new SAXBuilder();
      // External entity lookups made during parsing go through EmptyEntityResolver.
      builder.setEntityResolver(new EmptyEntityResolver());
      final Document document = builder.build(reader);
      final Element beans = document.getRootElement();
      // Namespaces must be reset before the lookups below, because getChild without a namespace
      // matches only elements in no namespace. A file using a default namespace would otherwise
      // match nothing.
      resetNamespace(beans);
      // find the map in the file
      Element bean = beans.getChild("bean");
      // Only the first matching element is taken at each level: the first bean, its first
      // constructor-arg, and that argument's first map. The file is expected to contain each of
      // them.
      Element constructorArg = bean.getChild("constructor-arg");
      Element map = constructorArg.getChild("map");
      // obtain the (key, value) pairs
      List<String> keys = new ArrayList<String>();
      fetchConfiguration(source, map, config, keys);

      // Iterating the keys list rather than the map keeps results in document order; entries b
      // then a produce properties b, a.
      for (String key : keys) {
        final Value value = config.get(key);
        results.add(new AvailableProperty(key, value, source));
      }

      return results;
    }
    catch (JDOMException e) {
      // JDOMException is wrapped in an IOException that keeps the parse error as its cause, so
      // callers only deal with the declared IOException.
      _log.error("Error reading resource " + source.getPath(), e);
      final IOException ex = new IOException();
      ex.initCause(e);
      throw ex;
    }
  }

  /**
   * Treats every child of the map as an entry whatever its tag, reading the key from its key
   * attribute and the value through obtainValueObject.
   */
  private static void fetchConfiguration(Resource source, Element map, Map<String, Value> config,
      List<String> keys) {
    // the keys list is passed to keep the order in which they appear in the configuration
    List<Element> children = map.getChildren();

    for (Element child : children) {
      String key = child.getAttributeValue("key");

      // A repeated key only logs a warning. The map keeps the later value, and the key is listed
      // again, so entries a=1 then a=2 yield two properties named a, both holding 2.
      if (config.containsKey(key)) {
        _log.warn("Key '" + key + "' already read from config file " + source.toString());
      }

      config.put(key, obtainValueObject(child));
      keys.add(key);
    }
  }

  /**
   * Converts a single map entry of a springconfig file into a Value.
   * @param entry
   * @return the value described by this entry
   */
  public static Value obtainValueObject(Element entry) {
    // Checks run in a fixed order: value attribute, list, set, bean, map, props,
    // instanceDescriptors, then null; the first match wins. An entry with both a value attribute
    // and a child element becomes a ValueString, and one matching nothing raises
    // IllegalArgumentException with the serialized entry.
    Attribute attribute = entry.getAttribute("value");

    if (attribute != null) {
      return new ValueString(attribute.getValue());
    }

    Element list = entry.getChild("list");

    if (list != null) {
      ValueList valueList = new ValueList();

      // List items go through constructValue, so nested lists, maps and beans keep their
      // structure.
      for (Element value : (List<Element>) list.getChildren()) {
        valueList.getConfiguration().add(constructValue(value));
      }

      return valueList;
    }

    Element set = entry.getChild("set");
    if (set != null) {
      ValueSet valueSet = new ValueSet();
      // Set items are stored as their text content, not converted, so any nested element inside a
      // set item collapses to its concatenated text.
      for (Element value : (List<Element>) set.getChildren()) {
        valueSet.getConfiguration().add(value.getValue());
      }
      return valueSet;
    }

    Element bean = entry.getChild("bean");

    if (bean != null) {
      final String key = entry.getAttributeValue("key");
      // For keys containing "memcache", a bean is only accepted when it is an empty components
      // descriptor or a Collections.emptyList factory call, which become empty
      // ValueInstanceDescriptors. Any other bean falls through to the later checks and ends in the
      // exception unless the entry also has a map, props, descriptors or null child.
      if (!key.contains("memcache")) {
        return obtainValueBean(bean);
      }
      // for memcache keys, an empty components descriptor is replaced with empty instance descriptors
      String clazz = bean.getAttributeValue("class");
      if (isEmptyComponentsDescriptor(bean) ||
          ("java.util.Collections".equals(clazz) && "emptyList".equals(bean.getAttributeValue("factory-method")))) {
        _log.warn("Found empty ComponentsDescriptor for " + key + " replacing with empty instance descriptors");
        return new ValueInstanceDescriptors();
      }
    }

    Element map = entry.getChild("map");

    if (map != null) {
      ValueMap valueMap = new ValueMap();

      // Only children named entry are read; each needs a key attribute, and its value is built by
      // constructValue.
      for (Element property : (List<Element>) map.getChildren("entry")) {
        String key = XmlUtils.getRequiredAttributeValue(property, "key");
        valueMap.getConfiguration().put(key, constructValue(property));
      }

      return valueMap;
    }

    Element properties = entry.getChild("props");

    if (properties != null) {
      ValueProps valueProps = new ValueProps();

      for (Element property : (List<Element>) properties.getChildren("prop")) {
        String key = XmlUtils.getRequiredAttributeValue(property, "key");
        // Each prop contributes its text content under its required key.
        valueProps.getConfiguration().put(key, property.getValue());
      }

      return valueProps;
    }

    // Looked up in the XML namespace, which is where resetNamespace moved elements carrying that
    // one prefix. Each instance becomes a string map built from its entries' required key and
    // value attributes.
    Element descriptors = entry.getChild("instanceDescriptors", Namespace.XML_NAMESPACE);
    if (descriptors != null) {
      ValueInstanceDescriptors valueInstanceDescriptors = new ValueInstanceDescriptors();
      for (Element instance : (List<Element>) descriptors.getChildren("instance", Namespace.XML_NAMESPACE)) {
         Map<String, String> m = new HashMap<String, String>();
         for (Element property : (List<Element>) instance.getChildren("entry")) {
           String k = XmlUtils.getRequiredAttributeValue(property, "key");
           String v = XmlUtils.getRequiredAttributeValue(property, "value");
           m.put(k, v);
        }
         valueInstanceDescriptors.getInstances().add(m);
      }
      return valueInstanceDescriptors;
    }

    // An empty null child maps to the shared ValueNull.NULL constant.
    if (entry.getChild("null") != null) {
      return ValueNull.NULL;
    }

    throw new IllegalArgumentException("Unrecognized element \n" + XmlUtils.serialize(entry));
  }

  /**
   * True only when the bean's class attribute names the components descriptor class and at least
   * one of its properties has a direct bean child built by Collections.emptyList. One such
   * property is enough, even if other properties carry content.
   */
  private static boolean isEmptyComponentsDescriptor(Element bean) {
    String className = bean.getAttributeValue("class");
    if (! "com.linkedin.spring.util.ComponentsDescriptor".equals(className)) {
      // not a ComponentDescriptor
      return false;
    }
    // iterate through the properties
    for (Element property : (List<Element>) bean.getChildren("property")) {
      for (Element child : (List<Element>) property.getChildren()) {
        if ("bean".equals(child.getName()) &&
            "java.util.Collections".equals(child.getAttributeValue("class")) &&
            "emptyList".equals(child.getAttributeValue("factory-method"))) {
          // found empty list property value
          return true;
        }
      }
    }
    return false;
  }

   /**
    * Builds plain Java objects (String, List, Set, Map) for nested content, and a Value only for
    * beans. An entry yields its value attribute, else its value-ref name with a warning, else its
    * first child converted recursively; key="k" wrapping a list with value a yields the list [a].
    * An entry with neither attribute nor child fails on the first-child lookup.
    */
   private static Object constructValue(final Element element) {
    String nodeName = element.getName();

    if ("entry".equals(nodeName)) {
      // to extract this we read the value attribute, if set
      // or we extract the child for processing, but we try to
      // identify the entry as much as possible

      if (element.getAttributeValue("value") != null) {
        return element.getAttributeValue("value");
      }

      if (element.getAttributeValue("value-ref") != null) {
        _log.warn("Found map entry with value-ref whose name is " + element.getAttributeValue("key"));
        return element.getAttributeValue("value-ref");
      }

      // we don't care of the result: either it is a list, set, entry or bean
      return constructValue((Element) element.getChildren().get(0));
    } else if ("value".equals(nodeName)) {
      return element.getValue();
    } else if ("list".equals(nodeName)) {
      List<Object> list = new ArrayList<Object>();
      // Only value children of a nested list are read; any other child tag, such as an inner list
      // or bean, is skipped.
      for (Element value : (List<Element>) element.getChildren("value")) {
        list.add(constructValue(value));
      }
      return list;
    } else if ("set".equals(nodeName)) {
      // A HashSet collapses duplicate texts and does not keep document order.
      Set<String> set = new HashSet<String>();
      for (Element value : (List<Element>) element.getChildren("value")) {
        set.add(value.getValue());
      }
      return set;
    } else if ("map".equals(nodeName)) {
      Map<String, Object> map = new HashMap<String, Object>();
      for (Element value : (List<Element>) element.getChildren("entry")) {
        // Keys come from the key attribute without the required check, so an entry lacking one is
        // stored under a null key.
        map.put(value.getAttributeValue("key"), constructValue(value));
      }
      return map;
    } else if ("bean".equals(nodeName)) {
      return obtainValueBean(element);
     } else {
      // unknown element: fall back to its first child
      List<Element> children =  element.getChildren();
      // An unrecognized element with no children falls through to the exception below.
      if (! children.isEmpty()) {
        return constructValue(children.get(0));
      }
    }
    throw new IllegalArgumentException("Unrecognized element \n" + XmlUtils.serialize(element));
  }

  /**
   * With a factory-method, builds a ValueFactoryBean from class and method, or a
   * ValueFactoryBeanReference when factory-bean is also set. Arguments are the value attributes of
   * the constructor-arg children in order, with null for an argument that has no value attribute.
   * Without a factory-method, a ValueBean is built from the properties.
   */
  private static Value obtainValueBean(Element bean) {
    String className = bean.getAttributeValue("class");
    String factoryMethod = bean.getAttributeValue("factory-method");
    String factoryBean = bean.getAttributeValue("factory-bean");
    
    if (factoryMethod != null) {
       List<String> arguments = new ArrayList<String>();
      // there is a factory-method, check the contents
      for (Element argument : (List<Element>) bean.getChildren("constructor-arg")) {
        arguments.add(argument.getAttributeValue("value"));
      }
      if (factoryBean == null) {
        // factory-method invoked on class
          return new ValueFactoryBean(className, factoryMethod, arguments);
      }
      return new ValueFactoryBeanReference(factoryBean, factoryMethod, arguments);
    }

    ValueBean valueBean = new ValueBean(className);
    // An empty components descriptor becomes a ValueBean with only its class name and no
    // properties.
    if (! isEmptyComponentsDescriptor(bean)) {
      for (Element property : (List<Element>) bean.getChildren("property")) {
        // A property must carry either a value attribute, stored as a string, or a list child,
        // stored as a list of item texts. Any other form, such as a ref or a nested bean, is
        // rejected as malformed.
        String value = property.getAttributeValue("value");

        if (value != null) {
          String n = XmlUtils.getRequiredAttributeValue(property, "name");
          String v = XmlUtils.getRequiredAttributeValue(property, "value");
          valueBean.getProperties().put(n, v);
        } else {
          Element listElement = property.getChild("list");

          if (listElement != null) {
            List<String> l = new ArrayList<String>();
            for (Element v : (List<Element>) listElement.getChildren("value")) {
              l.add(v.getValue());
            }
            String n = XmlUtils.getRequiredAttributeValue(property, "name");
            valueBean.getProperties().put(n, l);
          } else {
            // We don't know what else to do
            throw new IllegalArgumentException("Malformed bean element \n" + XmlUtils.serialize(bean));
          }
        }
      }
    }

    return valueBean;
  }

  /**
   * Walks the element and all its descendants depth-first, changing only element namespaces and
   * never attributes. An empty prefix becomes no namespace, the prefix "lin" becomes the XML
   * namespace, and any other prefix is left as it is.
   */
  private static void resetNamespace(Element e) {
    if (e != null) {
      String prefix = e.getNamespacePrefix();

      if (prefix != null) {
        if (prefix.trim().length() == 0) {
          e.setNamespace(Namespace.NO_NAMESPACE);
        } else if (prefix.trim().equals("lin")) {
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
