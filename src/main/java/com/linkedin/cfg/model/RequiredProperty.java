package com.linkedin.cfg.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xeril.util.io.resource.Resource;

/**
 * Basic abstraction of a property that is required to be defined in order to be able to instantiate a specific
 * package (Spring set of beans).<br/>
 * Some required property configurations may specify default values.
 *
 */
public class RequiredProperty extends ConfigProperty
{
  private final String _name;
  private final String _type;
  private final Value _default;
  private final Resource _source;

  private final Set<Resolvable> _contributors;

  public RequiredProperty(final String name,
                          final String type,
                          final Resource source)
  {
    this(name, type, null, source);
  }

  /**
   * Type, name and source must not be null, which is checked only when assertions are enabled; a
   * null default means no default. Duplicate contributors collapse into one.
   */
  public RequiredProperty(final String name,
                          final String type,
                          final Value defaultValue,
                          final Resource source,
                          final Resolvable... contributors)
  {
    assert name != null;
    assert type != null;
    assert source != null;
    _name = name;
    _type = type;
    _default = defaultValue;
    _source = source;
    if (contributors != null)
    {
      _contributors = new HashSet<Resolvable>(Arrays.asList(contributors));
    }
    else
    {
      _contributors = new HashSet<Resolvable>();
    }
  }

  @Override
  public String getName()
  {
    return _name;
  }

  public String getType()
  {
    return _type;
  }

  @Override
  public Value getValue()
  {
    return _default;
  }

  @Override
  public Resource getSource()
  {
    return _source;
  }

  /** Resolvables that use this required property. */
  public Set<Resolvable> getContributors()
  {
    return _contributors;
  }

  /**
   * Contributors are not carried into the copy.
   */
  @Override
  public Property deepCopy()
  {
    return new RequiredProperty(_name, _type, _default == null ? null : _default.deepCopy(), _source);
  }

  @Override
  public String toString()
  {
    // Example: "port=[8080]:app.xml".
    return _name + (_default != null ? "=[" + _default + "]" : "") + ":" + _source.getFilename();
  }
}
