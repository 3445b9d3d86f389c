package com.linkedin.cfg.impl.rp.model;

import java.util.HashSet;
import java.util.Set;

/** A configurable component always has a set of definitions/properties associated with it */
public class Configurable
{
  /**
   * Held in a hash set, so definitions that compare equal are stored only once.
   */
  private final Set<Definition> definitions = new HashSet<Definition>();

  public Set<Definition> getDefinitions()
  {
    return definitions;
  }
}
