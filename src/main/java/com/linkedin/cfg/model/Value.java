/*
 * Base type for configuration values. Each value carries a Type and exposes its raw configuration.
 * Through a VariableStrategy it lists and replaces its variables, and it can deep-copy itself and
 * construct the runtime object it describes. The static constructValue walks plain Lists, Sets and
 * Maps so that Values nested inside them are also constructed.
 */
package com.linkedin.cfg.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Value
{
  private final Type _type;

  protected Value(Type type)
  {
    _type = type;
  }

  public Type getType()
  {
    return _type;
  }

  /*
   * Gets configuration information.
   */
  public abstract Object getConfiguration();

  /**
   * Uses an empty environment, so values that look up named objects in the environment fail when
   * built this way.
   */
  public Object constructValue(ClassLoader classLoader)
    throws Exception
  {
    return constructValue(classLoader, Collections.<String, Object>emptyMap());
  }

  public abstract Object constructValue(ClassLoader classLoader, Map<String, Object> environment)
    throws Exception;

  /**
   * Uses the Spring-style property strategy when no strategy is given; replace below does the
   * same.
   */
  public Set<String> getVariables()
  {
    return getVariables(BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY);
  }

  public abstract Set<String> getVariables(VariableStrategy strategy);

  public void replace(String variable, Object value)
  {
    replace(BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY, variable, value);
  }

  public abstract void replace(VariableStrategy strategy, String variable, Object value);

  public abstract Value deepCopy();

  /**
   *
   * @param subkey
   * @return null if subkey does not apply.
   */
  public Value getSubkey(String subkey)
  {
    return null;
  }

  /**
   * Values construct themselves; Lists, Sets and Maps are rebuilt with each element constructed
   * recursively. Anything else is returned as is. For example, ["a", aValueBean] becomes ["a", the
   * built bean]. A null object throws at getClass.
   */
  public static Object constructValue(ClassLoader classLoader, Object object, Map<String, Object> environment)
    throws Exception
  {
    //noinspection unchecked
    if (Value.class.isAssignableFrom(object.getClass()))
    {
      return ((Value) object).constructValue(classLoader, environment);
    }
    else if (object instanceof List)
    {
      List<Object> list = (List<Object>) object;
      List<Object> l = new ArrayList<Object>();
      for (Object o : list)
      {
        l.add(constructValue(classLoader, o, environment));
      }
      return l;
    }
    else if (object instanceof Set)
    {
      Set<Object> set = (Set<Object>) object;
      // A HashSet does not keep order, and elements that become equal after construction collapse
      // into one.
      Set<Object> s = new HashSet<Object> ();
      for (Object o : set)
      {
        s.add(constructValue(classLoader, o, environment));
      }
      return s;
    }
    else if (object instanceof Map)
    {
      Map<String, Object> map = (Map<String, Object>) object;
      // Keys are kept unchanged; only the values are constructed.
      Map<String, Object> m = new HashMap <String, Object>();
      for (Map.Entry<String, Object> e : map.entrySet())
      {
        m.put(e.getKey(), constructValue(classLoader, e.getValue(), environment));
      }
      return m;
    }
    return object;
  }
}
