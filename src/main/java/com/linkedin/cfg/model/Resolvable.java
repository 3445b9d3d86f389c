/*
 * Holds a named configuration value whose variables are filled in one property at a time. Each
 * replace call substitutes another Resolvable's value into this one through the shared
 * VariableStrategy and records that Resolvable as a contributor. The value field is replaced or
 * changed in place as substitutions happen, while original and source stay fixed.
 */
package com.linkedin.cfg.model;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xeril.util.io.resource.Resource;

public class Resolvable
{
  private final String         name;
  protected Value              value;
  private final Value          original;
  private final Resource       source;
  /**
   * Keeps the order in which contributors were added and holds each one once.
   */
  private Set<Resolvable>      contributors = new LinkedHashSet<>();

  protected final VariableStrategy strategy;

  public Resolvable(String name, Value value, Value original, Resource source, VariableStrategy strategy, Resolvable... contributors)
  {
    this.name = name;
    this.value = value;
    this.original = original;
    this.source = source;
    this.strategy = strategy;

    // The varargs array is null only when a caller passes an explicit null; in that case the empty
    // default set stays.
    if (contributors != null)
    {
      this.contributors = new LinkedHashSet<>(Arrays.asList(contributors));
    }
  }

  public String getName()
  {
    return name;
  }

  public Value getValue()
  {
    return value;
  }

  public Set<String> getVariables()
  {
    return value.getVariables(strategy);
  }

  public Value getOriginal()
  {
    return original;
  }

  public Resource getSource()
  {
    return source;
  }

  public Set<Resolvable> getContributors()
  {
    return contributors;
  }

  public void replace(Resolvable property)
  {
    value = replaceIn(value, property);
  }

  /**
   * A property with a null value leaves destValue unchanged and is not recorded as a contributor.
   * When destValue is a ValueString whose configuration is nothing but a reference to the
   * property, the property's own Value object is returned, so its type (for example a list) is
   * kept. In every other case the text is substituted into destValue in place.
   */
  protected Value replaceIn(Value destValue, Resolvable property)
  {
    Value v = property.getValue();
    if (v != null)
    {
      if (destValue instanceof ValueString)
      {
        ValueString vs = (ValueString) destValue;
        // Probe: substituting a marker and getting back exactly that marker shows that nothing
        // surrounded the reference.
        Object test = strategy.replace(vs.getConfiguration(), property.getName(), "TEST");
        if ("TEST".equals(test))
        {
          contributors.add(property);
          return v;
        }
      }

      // Changes destValue itself, so callers see the change even without the return value.
      destValue.replace(strategy, property.getName(), v.getConfiguration());
      contributors.add(property);

      return destValue;
    }
    return destValue;
  }

  public String toString()
  {
    return name + "=" + value;
  }
}
