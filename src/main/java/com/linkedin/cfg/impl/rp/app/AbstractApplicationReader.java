/*
 * Turns an application model into visitor callbacks, and gives subclasses examineSubComponents to
 * build that model from component files. A subclass sets the protected application field, and walk
 * reports it in a fixed order: the application id and version, its sorted top-level definitions,
 * then each component tree depth-first. The metadata set is fixed at construction. Names in it
 * never become definitions. walk needs application to be set first.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.impl.ToolException;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.impl.ap.ConfigPropertyReader;
import com.linkedin.cfg.impl.ap.ConfigPropertyReaderUtil;
import com.linkedin.cfg.impl.rp.model.Application;
import com.linkedin.cfg.impl.rp.model.ApplicationType;
import com.linkedin.cfg.impl.rp.model.Component;
import com.linkedin.cfg.impl.rp.model.Definition;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.ValueMappingRef;
import com.linkedin.cfg.model.ValueString;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.JDOMException;
import org.xeril.log.Level;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;
import org.xeril.util.io.resource.ResourceNotFoundException;

/**
 * A skeletal version of an ApplicationWalker.
 */
public abstract class AbstractApplicationReader implements ApplicationWalker
{

  private static final Log _log = Log.getLog(AbstractApplicationReader.class.getName());

  private final Resource location;

  private final Set<String> metaData;

  private final ApplicationType type;

  /**
   * Initialized by subclasses.
   */
  protected Application application;

  protected AbstractApplicationReader(Resource location, Set<String> metaData, ApplicationType type)
  {
    assert (location != null);
    assert (metaData != null);
    assert (type != null);
    this.location = location;
    this.type = type;
    // The set is copied and then wrapped. Later changes to the caller's set do not reach this
    // reader, and callers of getMetaData cannot modify it.
    this.metaData = Collections.unmodifiableSet(new HashSet<String>(metaData));
  }// AbstractApplicationReader

  public Resource getLocation()
  {
    return location;
  }

  public Set<String> getMetaData()
  {
    return metaData;
  }

  @Override
  public ApplicationType getType()
  {
    return type;
  }

  @Override
  public void walk(ApplicationVisitor av) throws ToolException
  {
    av.visit(application.getId(),
      application.getVersion());
    ConfigurableVisitor cv = av.visitConfigurable();
    cv.visit();
    // Copying into a TreeSet visits definitions in Definition's natural ordering, whatever order
    // the model's collection has. Entries that compare equal are visited once.
    for (Definition definition : new TreeSet<Definition>(application.getDefinitions()))
    {
      cv.visitDefinition(definition.getName(),
        definition.getType(),
        definition.getDefaultSetting());
    }
    cv.visitEnd();
    // Each top-level component gets a fresh visitor from the application visitor. Nested
    // components get theirs from the parent through visitSubComponent.
    for (Component component : application.getComponents().values())
    {
      ComponentVisitor cmpV = av.visitComponent();
      walkComponent(cmpV, component, "");
    }
    av.visitEnd();
  }

  private void walkComponent(ComponentVisitor cv, Component component, String type)
  {
    // Builds a slash-separated path of locations from the root, used as the type of every
    // definition. A top-level component at "core" gets "/core", and its child at "db" gets
    // "/core/db".
    type = type + "/" + component.getLocation();
    cv.visit(component.getId(), type);
    String descriptorsRef = component.getDescriptorsRef();
    // A descriptors reference appears both as a wire and as a definition named __descriptors__,
    // reported before any ordinary wire or definition.
    if (descriptorsRef != null)
    {
      cv.visitWire("__descriptors__", descriptorsRef);
      cv.visitDefinition("__descriptors__", type, null);
    }
    for (Map.Entry<String, String> entry : component.getWires().entrySet())
    {
      cv.visitWire(entry.getKey(), entry.getValue());
    }
    for (Definition definition : new TreeSet<Definition>(component.getDefinitions()))
    {
      Value defaultValue = definition.getDefaultSetting();
      // Each default is replaced by a ValueMappingRef. It refers to ${__descriptors__}, is keyed
      // by the definition name, and keeps the original default as its last argument.
      if (descriptorsRef != null)
      {
        defaultValue = new ValueMappingRef(new ValueString("${__descriptors__}"),
          definition.getName(),
          defaultValue);
      }
      cv.visitDefinition(definition.getName(), type, defaultValue);
    }
    for (Component c : component.getComponents().values())
    {
      ComponentVisitor cmpV = cv.visitSubComponent();
      // visitEnd for this component comes only after every subcomponent has closed.
      walkComponent(cmpV, c, type);
    }
    cv.visitEnd();
  }

  /**
   * Adds definitions and subcomponents to parent from the files at parent's location, resolved
   * against home. path is the type recorded on each new definition. A missing location only logs a
   * warning. Read and parse failures become ToolException.
   */
  protected void examineSubComponents(final Resource home, final Component parent, final String path) throws ToolException
  {
    // This local hides the field of the same name. It also serves as home for nested components,
    // so their locations resolve relative to this one.
    final Resource location = home.createRelative(parent.getLocation());
    try
    {
      ComponentResourcesLoader loader = new ComponentResourcesLoader(location);
      Map<String, AvailableProperty> defaults = new HashMap<String, AvailableProperty>();
      // Determine the defaults set at component level
      for (Resource resource : loader.getPropertyResources())
      {
        try
        {
          ConfigPropertyReader reader = ConfigPropertyReaderUtil.obtainConfigPropertyReader(resource);
          for (Property property : reader.load(resource))
          {
            // The first AvailableProperty seen for a name wins. getPropertyResources lists
            // .springconfig files before .properties files, so a default in a.springconfig beats
            // one in a.properties.
            if (property instanceof AvailableProperty && !defaults.containsKey(property.getName()))
            {
              defaults.put(property.getName(), (AvailableProperty) property);
            }
          }
        }
        catch (IOException ioe)
        {
          throw new ToolException("Problems processing " + resource.toURI(), ioe);
        }
      }
      // For each default, collect the defaults it refers to, directly or transitively
      Map<String, Set<AvailableProperty>> collectedDefaults = collectTransitiveDependencies(defaults);
      // Go through the spring files and determine which variables have been used
      Set<String> variables = new HashSet<String>();
      for (Resource resource : loader.getSpringResources())
      {
        try
        {
          for (Map.Entry<String, List<RequiredProperty>> entry : XmlUtils.obtainRequiredProperties(resource, path).entrySet())
          {
            final String name = entry.getKey();
            variables.add(name);
            // Names in the metadata, or already defined on parent, are recorded in variables but
            // get no new definition.
            if (!getMetaData().contains(name) && !parent.getDefinitions().contains(Definition.generateKey(name)))
            {
              // If we have the defaults, we can create declarations here
              AvailableProperty property = defaults.get(name);
              if (property != null)
              {
                // Every default reachable from this one also becomes a definition. With a=${b} and
                // b=${c}, using a defines a, b and c.
                parent.getDefinitions().add(new Definition(name, path, property.getValue()));
                Set<AvailableProperty> set = collectedDefaults.get(name);
                // If we have a reference to other properties, add them here
                if (set != null)
                {
                  for (AvailableProperty collectedDefault : set)
                  {
                    String collectedName = collectedDefault.getName();
                    variables.add(collectedName);
                    if (!getMetaData().contains(collectedName) && !parent.getDefinitions().contains(Definition.generateKey(collectedName)))
                    {
                      parent.getDefinitions().add(new Definition(collectedName, path, collectedDefault.getValue()));
                    }
                  }
                }
              }
              else
                // If there is no value, we rely on the explicit definition
              {
                parent.getDefinitions().add(new Definition(name, path));
              }
            }
          }
          for (Component component : XmlUtils.obtainComponents(resource))
          {
            // A blank or whitespace-only location gets a warning, and the component is neither
            // examined nor attached.
            String componentLocation = component.getLocation().trim();
            if (componentLocation.length() != 0)
            {
              String subType = path + "/" + componentLocation;
              // The child is fully examined before it is attached. A later component with the same
              // id replaces the earlier one in parent's map.
              examineSubComponents(location, component, subType);
              parent.getComponents().put(component.getId(), component);
            }
            else
            {
              _log.warn("Component " + component.getId() + " missing location");
            }
          }
        }
        catch (JDOMException je)
        {
          throw new ToolException("Not a valid Spring resource " + resource.toURI(), je);
        }
        catch (IOException ioe)
        {
          throw new ToolException("Problems processing " + resource.toURI(), ioe);
        }
      }
      // Add variables that are referenced but not directly used
      Set<String> intersection = new HashSet<String>(variables);
      intersection.retainAll(defaults.keySet());
      for (String v : intersection)
      {
        // Looks only at names that a Spring file uses and that have a default. Each variable in
        // such a default that has no default of its own gets a definition without a value. Using
        // x=${host}/api with no host default defines host.
        for (String variable : defaults.get(v).getValue().getVariables())
        {
          AvailableProperty defaultForDefault = defaults.get(variable);
          if (defaultForDefault == null && !getMetaData().contains(variable) && !parent.getDefinitions().contains(Definition.generateKey(variable)))
          {
            parent.getDefinitions().add(new Definition(variable, path));
          }
        }
      }
    }
    catch (ResourceNotFoundException rnfe)
    {
      _log.log(Level.WARN, "Could not find component " + location);
    }
    catch (IOException ioe)
    {
      throw new ToolException("Problems processing " + location.toURI(), ioe);
    }
  }

  /**
   * Maps each default's name to the defaults it reaches through variable references. For a=${b},
   * b=${c}, c=x the result is a:{b,c}, b:{c}, c:{}.
   */
  private static Map<String, Set<AvailableProperty>> collectTransitiveDependencies(Map<String, AvailableProperty> defaults)
  {
    Map<String, Set<AvailableProperty>> result = new HashMap<String, Set<AvailableProperty>>();
    for (Map.Entry<String, AvailableProperty> entry : defaults.entrySet())
    {
      Set<AvailableProperty> set = new HashSet<AvailableProperty>();
      fill(entry.getValue(), defaults, set);
      result.put(entry.getKey(), set);
    }
    return result;
  }

  private static void fill(AvailableProperty ap, Map<String, AvailableProperty> defaults, Set<AvailableProperty> result)
  {
    // The contains check stops cycles. With a=${b} and b=${a}, the set for a is {b, a}, so it
    // includes a itself. A variable without a default ends its branch.
    for (String variable : ap.getValue().getVariables())
    {
      AvailableProperty def = defaults.get(variable);
      if (def != null && !result.contains(def))
      {
        result.add(def);
        fill(def, defaults, result);
      }
    }
  }

}
