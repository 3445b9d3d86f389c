package com.linkedin.cfg.model;

import org.xeril.util.io.resource.Resource;

/**
 * Default immutable implementation of a Configuration Property.<br/>
 *   An available property always has a value.  It will be a default value if not explicitly set by a configuration file.
 *
 */
public class AvailableProperty extends ConfigProperty implements Comparable<AvailableProperty>
{
  private final String _name;
  private final Value _value;
  private final Resource _source;

  /**
   * Name, value and source are all required; this is checked only when assertions are enabled.
   */
  public AvailableProperty(final String name,
                           final Value value,
                           final Resource source)
  {
    assert name != null;
    assert value != null;
    assert source != null;
    _name = name;
    _value = value;
    _source = source;
  }

  @Override
  public String getName()
  {
    return _name;
  }

  @Override
  public Value getValue()
  {
    return _value;
  }

  @Override
  public Resource getSource()
  {
    return _source;
  }

  @Override
  public AvailableProperty deepCopy()
  {
    return new AvailableProperty(_name, _value.deepCopy(), _source);
  }

  @Override
  public String toString()
  {
    return _name +
            (_value != null
                    ? "=" + _value
                    : "") +
            " source=" + _source;
  }

  /**
   * Orders by name only, which matches Property.equals.
   */
  @Override
  public int compareTo(final AvailableProperty o)
  {
    return _name.compareTo(o._name);
  }
}
