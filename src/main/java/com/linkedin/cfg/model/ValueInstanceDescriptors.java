/*
 * Holds a list of instance descriptors, each a map from string to string. Variables are found in,
 * and replaced across, the values of every map. Construction loads a descriptor class by name,
 * creates it with its no-argument constructor, and hands it the list through setInstances. Subkey
 * lookup decides whether a subkey applies by checking map keys.
 */
package com.linkedin.cfg.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueInstanceDescriptors
  extends Value
{
  private final List<Map<String, String>> instances = new ArrayList<>();

  public ValueInstanceDescriptors()
  {
    super(Type.INSTANCE_DESCRIPTORS);
  }

  /**
   * Copies each map, so the new value does not share maps with the source list.
   */
  protected ValueInstanceDescriptors(List<Map<String, String>> instances)
  {
    super(Type.INSTANCE_DESCRIPTORS);

    for (Map<String, String> instance : instances)
    {
      this.instances.add(new HashMap<>(instance));
    }
  }

  public List<Map<String, String>> getInstances()
  {
    return instances;
  }

  /*
   * Gets configuration
   */
  public ValueInstanceDescriptors getConfiguration()
  {
    return this;
  }

  /**
   * An empty list accepts any subkey. Otherwise the subkey applies if any map has it as a key. For
   * example, with [{a=1},{b=2}], "b" applies and "c" returns null. A null result makes a
   * SubkeyResolvable fall back to its default.
   */
  @Override
  public Value getSubkey(String subkey)
  {
    if (instances.isEmpty())
    {
      return ValueRuntimeResolvable.INSTANCE;
    }

    for (Map<String, String> instance : instances)
    {
      if (instance.containsKey(subkey))
      {
        return ValueRuntimeResolvable.INSTANCE;
      }
    }
    return null;
  }

  public Object constructValue(ClassLoader classLoader, Map<String, Object> environment)
    throws Exception
  {
    // getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
    Class clazz = classLoader.loadClass("com.linkedin.spring.util.ComponentsDescriptor");
    Object value = clazz.newInstance();
    Method setter = clazz.getDeclaredMethod("setInstances", List.class);
    // Passes the live list held by this value, not a copy.
    setter.invoke(value, instances);
    return value;
  }

  public Set<String> getVariables(VariableStrategy strategy)
  {
    Set<String> result = new HashSet<>();
    for (Map<String, String> map : instances)
    {
      for (String value : map.values())
      {
        result.addAll(strategy.obtainVariables(value));
      }
    }
    return result;
  }

  public void replace(VariableStrategy strategy, String variable, Object value)
  {
    // Every map is rebuilt as a new HashMap with replaced values, then the list contents are
    // swapped.
    List<Map<String, String>> result = new ArrayList<>();
    for (Map<String, String> map : instances)
    {
      Map<String, String> m = new HashMap<>();
      for (Map.Entry<String, String> entry : map.entrySet())
      {
        m.put(entry.getKey(), strategy.replace(entry.getValue(), variable, value));
      }
      result.add(m);
    }
    instances.clear();
    instances.addAll(result);
  }

  public Value deepCopy()
  {
    return new ValueInstanceDescriptors(instances);
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality and hash depend only on the list of maps, compared element by element.
    if (this == o) return true;
    if (!(o instanceof ValueInstanceDescriptors)) return false;

    ValueInstanceDescriptors that = (ValueInstanceDescriptors) o;

    if (!instances.equals(that.instances)) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    return instances.hashCode();
  }
}
