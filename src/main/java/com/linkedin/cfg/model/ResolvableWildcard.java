/*
 * Resolvable subtype that starts with no contributors and adds no behaviour, so only its type sets
 * it apart.
 */
package com.linkedin.cfg.model;

import org.xeril.util.io.resource.Resource;

public class ResolvableWildcard
  extends Resolvable
{
  public ResolvableWildcard(String name, Value value, Value original, Resource source, VariableStrategy strategy)
  {
    super(name, value, original, source, strategy);
  }

}
