/*
 * A list of configuration items, which may be plain objects or nested Values. Variable handling
 * passes the whole list to the strategy. Construction builds nested Values and keeps other
 * elements as they are.
 */
package com.linkedin.cfg.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueList extends Value
{
  private final List<Object> _values = new ArrayList<>();

  public ValueList()
  {
    super(Type.LIST);
  }

  public ValueList(List<Object> values)
  {
    super(Type.LIST);

    _values.addAll(values);
  }

  public List<Object> getConfiguration()
  {
    return _values;
  }

  /**
   * Only elements that are Values are constructed. Plain Lists, Sets or Maps are added unchanged,
   * so Values nested inside them are not built here. A null element throws at getClass.
   */
  public List<Object> constructValue(ClassLoader classLoader, Map<String, Object> environment)
    throws Exception
  {
    List<Object> list = new ArrayList<Object>();
    for (Object object : _values)
    {
      if (Value.class.isAssignableFrom(object.getClass()))
      {
        list.add(constructValue(classLoader, object, environment));
      }
      else
      {
        list.add(object);
      }
    }
    return list;
  }

  public Set<String> getVariables(VariableStrategy strategy)
  {
    return strategy.obtainVariables(_values);
  }

  public void replace(VariableStrategy strategy, String variable, Object value)
  {
    // The strategy returns a new list, whose contents replace the old ones.
    List<Object> result = strategy.replace(_values, variable, value);
    _values.clear();
    _values.addAll(result);
  }

  /**
   * Values are deep-copied; other elements are shared with this list.
   */
  public Value deepCopy()
  {
    List<Object> list = new ArrayList<>();
    for (Object object : _values)
    {
      if (Value.class.isAssignableFrom(object.getClass()))
      {
        list.add(((Value) object).deepCopy());
      }
      else
      {
        list.add(object);
      }
    }
    return new ValueList(list);
  }

  @Override
  public String toString()
  {
    // Joins elements with commas and no brackets or spaces; [a, b] gives "a,b" and an empty list
    // gives "".
    StringBuilder builder = new StringBuilder();
    for (Object value : _values)
    {
      if (builder.length() > 0)
      {
        builder.append(",");
      }
      builder.append(value);
    }
    return builder.toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof ValueList)) return false;

    ValueList valueList = (ValueList) o;

    return _values.equals(valueList._values);

  }

  @Override
  public int hashCode()
  {
    return _values.hashCode();
  }
}
