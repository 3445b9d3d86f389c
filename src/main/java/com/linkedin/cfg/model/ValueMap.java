/*
 * A map from string keys to configuration items, which may be plain objects, collections or nested
 * Values. Construction goes through the static helper for every entry, so Values inside nested
 * collections are built too. Variable handling passes the whole map to the strategy. Copying uses
 * a recursive helper that knows only certain element types.
 */
package com.linkedin.cfg.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueMap
  extends Value
{
  private final Map<String, Object> _values = new HashMap<>();

  public ValueMap()
  {
    super(Type.MAP);
  }

  public ValueMap(Map<String, Object> values)
  {
    super(Type.MAP);

    _values.putAll(values);
  }

  public Map<String, Object> getConfiguration()
  {
    return _values;
  }

  /**
   * Each value passes through the static helper, which recurses into lists, sets and maps.
   */
  public Map<String, Object> constructValue(ClassLoader classLoader, Map<String, Object> environment)
    throws Exception
  {
    Map<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : _values.entrySet())
    {
      map.put(entry.getKey(), constructValue(classLoader, entry.getValue(), environment));
    }
    return map;
  }

  public Set<String> getVariables(VariableStrategy strategy)
  {
    return strategy.obtainVariables(_values);
  }

  public void replace(VariableStrategy strategy, String variable, Object value)
  {
    Map<String, Object> result = strategy.replace(_values, variable, value);
    _values.clear();
    _values.putAll(result);
  }

  public Value deepCopy()
  {
    return new ValueMap((Map<String, Object>)deepCopy(_values));
  }

  /**
   * Strings are shared. Lists and Sets are copied one level only, so their elements are shared.
   * Maps are copied recursively, and Values deep-copy themselves. Any other type throws
   * UnsupportedOperationException, and null throws at getClass.
   */
  private static Object deepCopy(Object object)
  {
    if (object instanceof String)
    {
      return object;
    }
    else if (object instanceof List)
    {
      List<Object> list = new ArrayList<>();
      for (Object v : (List<Object>)object)
      {
        list.add(v);
      }
      return list;
    }
    else if (object instanceof Set)
    {
      Set<Object> set = new HashSet<>();
      for (Object v : (Set<Object>) object)
      {
        set.add(v);
      }
      return set;
    }
    else if (object instanceof Map)
    {
      Map<String, Object> map = new HashMap<>();
      for (Map.Entry<String, Object> v : ((Map<String, Object>)object).entrySet())
      {
        map.put(v.getKey(), deepCopy(v.getValue()));
      }
      return map;
    }
    else if (Value.class.isAssignableFrom(object.getClass()))
    {
      return ((Value) object).deepCopy();
    }
    else
    {
      throw new UnsupportedOperationException("Unsupported object type " + object.getClass());
    }
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    for (Map.Entry<String, Object> entry : _values.entrySet())
    {
      // A length of 1 means only "[" has been written, so no separator goes before the first
      // entry; {a=1, b=2} gives "[a=1, b=2]", in HashMap order.
      if (builder.length() != 1)
      {
        builder.append(", ");
      }
      builder.append(entry);
    }
    builder.append("]");
    return builder.toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof ValueMap)) return false;

    ValueMap valueMap = (ValueMap) o;

    // Equal when the entry maps are equal, so the iteration order does not matter.
    return _values.equals(valueMap._values);

  }

  @Override
  public int hashCode()
  {
    return _values.hashCode();
  }
}
