/*
 * Describes a JavaBean by class name plus a map of property values. Construction first builds any
 * nested values in the properties. It then tries the public no-argument constructor and populates
 * the bean with BeanUtils. If there is no such constructor, it instead populates an instance of
 * the nested Config class and passes it to a constructor that takes Config. Variable listing and
 * replacement work on the property values only.
 */
package com.linkedin.cfg.model;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

public class ValueBean
  extends Value
{
  private final String _clazz;
  /**
   * Filled with a copy of the given map at construction; getProperties returns this live map.
   */
  private final Map<String, Object> _properties = new HashMap<String, Object>();

  public ValueBean(String clazz)
  {
    super(Type.BEAN);
    _clazz = clazz;
  }

  public ValueBean(String clazz, Map<String, Object> properties)
  {
    super(Type.BEAN);
    _clazz = clazz;
    _properties.putAll(properties);
  }

  public String getClazz()
  {
    return _clazz;
  }

  public Map<String, Object> getProperties()
  {
    return _properties;
  }

  /*
   * Gets configuration
   */
  public ValueBean getConfiguration()
  {
    return this;
  }

  /**
   * Tries a public no-argument constructor first, then a constructor taking the nested Config
   * class. Nested values of the properties are constructed first, in the same environment.
   */
  public Object constructValue(ClassLoader classLoader, Map<String, Object> environment)
    throws Exception
  {
    // The static helper returns a new map, so construction never changes _properties.
    Map<String, Object> properties = (Map<String, Object>) constructValue(classLoader, _properties, environment);
    try
    {
      // Only a missing no-argument constructor leads to the Config path; other reflection failures
      // are wrapped as IllegalArgumentException.
      return useDefaultConstructor(classLoader, properties);
    }
    catch (NoSuchMethodException e)
    {
      return noDefaultConstructor(classLoader, properties);
    }
  }

  private Object useDefaultConstructor(ClassLoader classLoader, Map<String, Object> properties)
    throws NoSuchMethodException
  {
    try
    {
      // getConstructor finds public constructors only, so a non-public no-argument constructor
      // also leads to the Config path.
      Object object = classLoader.loadClass(_clazz).getConstructor().newInstance();
      // Sets each bean property named by a map key, with BeanUtils converting values to the setter
      // types.
      BeanUtils.populate(object, properties);
      return object;
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new IllegalArgumentException(cnfe);
    }
    catch (InstantiationException ie)
    {
      throw new IllegalArgumentException(ie);
    }
    catch (IllegalAccessException iae)
    {
      throw new IllegalArgumentException(iae);
    }
    catch (InvocationTargetException ite)
    {
      throw new IllegalArgumentException(ite);
    }
  }

  private Object noDefaultConstructor(ClassLoader classLoader, Map<String, Object> properties)
  {
    try
    {
      // "$Config" forms the binary name of a nested class named Config, for example
      // pkg.Foo$Config.
      Class configClass = classLoader.loadClass(_clazz + "$Config");
      Object config = configClass.newInstance();
      BeanUtils.populate(config, properties);

      // Requires a public constructor whose single parameter type is exactly the Config class.
      return classLoader.loadClass(_clazz).getConstructor(configClass).newInstance(config);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new IllegalArgumentException(cnfe);
    }
    catch (InstantiationException ie)
    {
      throw new IllegalArgumentException(ie);
    }
    catch (IllegalAccessException iae)
    {
      throw new IllegalArgumentException(iae);
    }
    catch (NoSuchMethodException nsme)
    {
      throw new IllegalArgumentException(nsme);
    }
    catch (InvocationTargetException ite)
    {
      throw new IllegalArgumentException(ite);
    }
  }

  public Set<String> getVariables(VariableStrategy strategy)
  {
    Set<String> result = new HashSet<String>();
    for (Object value : _properties.values())
    {
      result.addAll(strategy.obtainVariables(value));
    }
    return result;
  }

  /**
   * New values are collected first and then swapped in, so the map is not changed while it is
   * being iterated.
   */
  public void replace(VariableStrategy strategy, String variable, Object value)
  {
    Map<String, Object> result = new HashMap<String, Object>();
    for (Map.Entry<String, Object> entry : _properties.entrySet())
    {
      result.put(entry.getKey(), strategy.replace(entry.getValue(), variable, value));
    }
    _properties.clear();
    _properties.putAll(result);
  }

  public Value deepCopy()
  {
    // Copies the map one level deep: nested Values are shared with this bean, not copied.
    return new ValueBean(_clazz, _properties);
  }

  @Override
  public String toString()
  {
    // Shows only the class name, not the properties.
    return _clazz;
  }
}
