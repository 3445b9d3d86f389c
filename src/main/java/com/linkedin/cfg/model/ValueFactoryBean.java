/*
 * Describes a call to a static factory method given by class name, method name and a list of
 * string arguments. Variables can occur only in the arguments, and replacement rewrites each one
 * in turn. Construction loads the class, looks up a public method that takes one String per
 * argument, and invokes it with no receiver.
 */
package com.linkedin.cfg.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValueFactoryBean
  extends Value
{
  private final String _clazz;
  private final String _method;
  private final List<String> _arguments;

  public ValueFactoryBean(String clazz, String method)
  {
    this(clazz, method, Collections.<String>emptyList());
  }

  public ValueFactoryBean(String clazz, String method, List<String> arguments)
  {
    super(Type.FACTORY_BEAN);
    _clazz = clazz;
    _method = method;
    // Takes a copy, so later changes to the caller's list do not affect this value.
    _arguments = new ArrayList<String>(arguments);
  }

  public String getClazz()
  {
    return _clazz;
  }

  public String getMethod()
  {
    return _method;
  }

  public List<String> getArguments()
  {
    return _arguments;
  }

  /*
   * Gets configuration
   */
  public ValueFactoryBean getConfiguration()
  {
    return this;
  }

  public Object constructValue(ClassLoader classLoader, Map<String, Object> environment)
    throws Exception
  {
    try
    {
      Class c = classLoader.loadClass(_clazz);
      List<Class> paramTypes = new ArrayList<Class>();
      // Every argument is a String, so the signature searched for is all Strings; two arguments
      // find create(String, String).
      for (String argument : _arguments)
      {
        paramTypes.add(argument.getClass());
      }

      // getMethod finds public methods, including inherited ones. A NoSuchMethodException is not
      // wrapped and propagates as is.
      Method m = c.getMethod(_method, paramTypes.toArray(new Class[paramTypes.size()]));
      // The null receiver means the method is called as a static method.
      return m.invoke(null, _arguments.toArray());
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new IllegalArgumentException(cnfe);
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

  public Set<String> getVariables(VariableStrategy strategy)
  {
    Set<String> result = new HashSet<String>();
    for (String value : _arguments)
    {
      result.addAll(strategy.obtainVariables(value));
    }
    return result;
  }

  public void replace(VariableStrategy strategy, String variable, Object value)
  {
    List<String> result = new ArrayList<String>();
    for (String v : _arguments)
    {
      // Each argument is rewritten independently; the new list replaces the old contents in order.
      result.add(strategy.replace(v, variable, value));
    }
    _arguments.clear();
    _arguments.addAll(result);
  }

  public Value deepCopy()
  {
    // The constructor copies the argument list, so the copy does not share it.
    return new ValueFactoryBean(_clazz, _method, _arguments);
  }

  /**
   * Renders the call, for example com.x.Factory.create(a, b), or create() when there are no
   * arguments.
   */
  public String toString()
  {
    StringBuilder builder = new StringBuilder(_clazz);
    builder.append(".").append(_method).append("(");
    boolean first = true;
    for (String argument : _arguments)
    {
      if (first)
      {
        first = false;
      }
      else
      {
        builder.append(", ");
      }
      builder.append(argument);
    }

    builder.append(")");

    return builder.toString();
  }
}
