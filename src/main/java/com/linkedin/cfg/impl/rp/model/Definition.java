package com.linkedin.cfg.impl.rp.model;

import com.linkedin.cfg.model.Value;

/**
 * A property an application or component defines, with an optional default. Definitions are
 * equal, hashed and ordered by name alone.
 */
public class Definition implements Comparable<Definition>
{
  /**
   * Never null in practice: equals, hashCode and compareTo all dereference it.
   */
  private final String name;
  private final String type;
  private final Value defaultSetting;

  public Definition(String name, String type)
  {
    this(name, type, null);
  }

  public Definition(String name, String type, Value defaultSetting)
  {
    this.name = name;
    this.type = type;
    // May be null, as in the two-argument constructor and generateKey.
    this.defaultSetting = defaultSetting;
  }

  /**
   * The key to look a name up in a set of definitions.
   */
  public static Definition generateKey(String name)
  {
    // Type and default stay null; the key still equals any definition with this name.
    return new Definition(name, null);
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  public Value getDefaultSetting()
  {
    return defaultSetting;
  }

  @Override
  public boolean equals(Object o)
  {
    // Type and default are ignored, so two definitions of one name with different types are equal.
    return o instanceof Definition && name.equals(((Definition) o).name);
  }

  @Override
  public int hashCode()
  {
    return name.hashCode();
  }

  @Override
  public int compareTo(Definition o)
  {
    return name.compareTo(o.name);
  }
}
