package com.linkedin.cfg.model;

import org.xeril.util.io.resource.Resource;

/** Basic abstraction of a property as {@code String} name and {@link Value} result combination */
public abstract class Property
{
  public abstract String getName();

  public abstract Value getValue();

  /** Source from which the property was derived */
  public abstract Resource getSource();

  public abstract Property deepCopy();

  /**
   * Properties are equal when their names are equal, even across subclasses; this is final so that
   * sets key on the name.
   */
  @Override
  public final boolean equals(final Object object)
  {
    return object instanceof Property && getName().equals(((Property)object).getName());
  }

  @Override
  public final int hashCode()
  {
    return getName().hashCode();
  }
}
