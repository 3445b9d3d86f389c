/*
 * Holds one node of an application description: its id, location, optional descriptors reference,
 * the definitions inherited from Configurable, and child components and wires in mutable maps that
 * the getters hand out directly. Equality and hash code use only the id, so two components with
 * the same id but different contents are equal and collide in sets and maps.
 */
package com.linkedin.cfg.impl.rp.model;

import java.util.HashMap;
import java.util.Map;

/** Representation of a component in an application description  */
public class Component extends Configurable
{
  // component identifier
  private String id;
  private String location;
  private String descriptorsRef;
  // sub-components and wires
  private final Map<String, Component> components = new HashMap<String, Component>();
  /**
   * Wire names mapped to their values; callers fill this map through getWires.
   */
  private final Map<String, String> wires = new HashMap<String, String>();

  public Component(final String id,
                   final String location)
  {
    this(id, location, null);
  }

  public Component(final String id, //
                   final String location,//
                   final String descriptorsRef)
  {
    this.id = id;
    this.location = location;
    this.descriptorsRef = descriptorsRef;
  }

  public String getId()
  {
    return id;
  }

  public String getLocation()
  {
    return location;
  }

  public String getDescriptorsRef()
  {
    return descriptorsRef;
  }

  public Map<String, Component> getComponents()
  {
    return components;
  }

  public Map<String, String> getWires()
  {
    return wires;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final Component component = (Component) o;
    return id.equals(component.id);
  }

  @Override
  public int hashCode()
  {
    return id.hashCode();
  }

  @Override
  public String toString()
  {
    return id +
            " components=" + components.size() +
            " properties=" + getDefinitions().size();
  }
}
