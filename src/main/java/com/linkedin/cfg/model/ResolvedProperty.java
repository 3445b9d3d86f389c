/*
 * Immutable record of a property after resolution: its name, final value, value before resolution,
 * source and the Resolvable that produced it. Instances sort by name.
 */
package com.linkedin.cfg.model;

import org.xeril.util.io.resource.Resource;

public class ResolvedProperty
  extends Property
  implements Comparable<ResolvedProperty>
{
  private final String _name;
  private final Value  _value;
  private final Value  _original;
  private final Resource _source;
  private final Resolvable _contributor;

  public ResolvedProperty(String name, Value value, Value original, Resource source, Resolvable contributor)
  {
    // These checks run only when JVM assertions are enabled. The original value is not checked and
    // may be null.
    assert(name != null);
    assert(value != null);
    assert(source != null);
    assert(contributor != null);

    _name = name;
    _value = value;
    _original = original;
    _source = source;
    _contributor = contributor;
  }

  public String getName()
  {
    return _name;
  }

  public Value getValue()
  {
    return _value;
  }

  public Value getOriginal()
  {
    return _original;
  }

  public Resource getSource()
  {
    return _source;
  }

  public Resolvable getContributor()
  {
    return _contributor;
  }

  /**
   * Copying is not supported; every call throws.
   */
  public Property deepCopy()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString()
  {
    return _name + "=" + _value;
  }

  /**
   * Orders by name alone, so two properties with the same name compare as 0 even if their values
   * differ; for example "a.b" sorts before "b".
   */
  public int compareTo(ResolvedProperty o)
  {
    return _name.compareTo(o.getName());
  }
}
