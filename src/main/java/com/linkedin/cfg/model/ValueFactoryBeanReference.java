/*
 * Describes a method call on an object looked up by name in the construction environment. Only the
 * string arguments can hold variables. Construction finds the named object, looks up a public
 * method with one String parameter per argument on that object's runtime class, and invokes it.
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

public class ValueFactoryBeanReference
  extends Value
{
  private final String _bean;
  private final String _method;
  private final List<String> _arguments;

  public ValueFactoryBeanReference(String bean, String method)
  {
    this(bean, method, Collections.<String>emptyList());
  }

  public ValueFactoryBeanReference(String bean, String method, List<String> arguments)
  {
    super(Type.FACTORY_BEAN_REFERENCE);
    _bean = bean;
    _method = method;
    _arguments = new ArrayList<String>(arguments);
  }

  public String getBean()
  {
    return _bean;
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
  public ValueFactoryBeanReference getConfiguration()
  {
    return this;
  }

  public Object constructValue(ClassLoader classLoader, Map<String, Object> environment)
    throws Exception
  {
    // A name that is absent fails here with a message. A name mapped to null passes this check and
    // then throws at getClass.
    if (!environment.containsKey(_bean))
    {
      throw new IllegalArgumentException("Object named " + _bean + " missing");
    }

    try
    {
      Object target = environment.get(_bean);
      // The method is looked up on the runtime class of the object, not on any declared type.
      Class c = target.getClass();
      List<Class> paramTypes = new ArrayList<Class>();
      for (String argument : _arguments)
      {
        // Each argument is a String, so a single argument searches for method(String).
        paramTypes.add(argument.getClass());
      }

      // A NoSuchMethodException is not wrapped and propagates to the caller as is.
      Method m = c.getMethod(_method, paramTypes.toArray(new Class[paramTypes.size()]));
      return m.invoke(target, _arguments.toArray());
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

  /**
   * Rewrites each argument in order, then swaps the new list in.
   */
  public void replace(VariableStrategy strategy, String variable, Object value)
  {
    List<String> result = new ArrayList<String>();
    for (String v : _arguments)
    {
      result.add(strategy.replace(v, variable, value));
    }
    _arguments.clear();
    _arguments.addAll(result);
  }

  public Value deepCopy()
  {
    // The constructor copies the arguments, so the copy does not share the list.
    return new ValueFactoryBeanReference(_bean, _method, _arguments);
  }

  /**
   * Renders the call, for example myBean.lookup(x, y).
   */
  public String toString()
  {
    StringBuilder builder = new StringBuilder(_bean);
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
