/*
 * Finds and substitutes variables written between a fixed opening and closing bracket, with a
 * shared instance using Spring's '${' and '}'. getCount counts openings and getPattern builds a
 * regex with one capture per variable and one per gap around them. obtainVariables and doReplace
 * both match with that regex, to read variable names or to rebuild the string. obtainVariables and
 * replace walk strings, lists, sets, map values and bean values recursively, handing beans to
 * their own getVariables or replace.
 */
package com.linkedin.cfg.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of {@link com.linkedin.cfg.model.VariableStrategy} using a given pairs of brackets.<br/>
 *   An default instance that uses the same syntax as Spring XML properties is always available:
 *   <code>
 * <pre>
 *     final String      variable = BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY.wrap("webapp#http-port");
 *   </pre>
 *   generates:
 *   <pre>
 *     ${webapp#http-port}
 *   </pre>
 *   Note that the brackets are case sensitive
 *   </code>
 *
 */
public class BracketedVariableStrategy implements VariableStrategy
{
  /**
   * Shared Spring-syntax instance; getDefaultBracketingStrategy returns this same object.
   */
  public static final BracketedVariableStrategy SPRING_PROPERTY_STRATEGY = new BracketedVariableStrategy("${", "}");

  public static BracketedVariableStrategy getDefaultBracketingStrategy()
  {
    return SPRING_PROPERTY_STRATEGY;
  }

  private final String before;
  private final String after;
  private final String beforeQuoted;
  private final String afterQuoted;

  /**
   * Both brackets must be non-empty; their regex-quoted forms are computed once so that getCount
   * and getPattern treat characters such as '$' and '{' literally.
   */
  public BracketedVariableStrategy(final String before, final String after)
  {
    if (before == null || after == null || "".equals(before) || "".equals(after))
    {
      throw new IllegalArgumentException("Invalid BracketedVariableStrategy brackets: " + before + " .. " + after);
    }
    this.before = before;
    this.after = after;
    this.beforeQuoted = Pattern.quote(before);
    this.afterQuoted = Pattern.quote(after);
  }

  @Override
  public String getBefore()
  {
    return before;
  }

  @Override
  public String getAfter()
  {
    return after;
  }

  @Override
  public String wrap(final String name)
  {
    return before + name + after;
  }

  @Override
  public int getCount(final String str)
  {
    // Counts openings by splitting on the quoted opening bracket; 'a${x}b${y}c' splits into three
    // pieces, giving 2, and a null string gives 0. Closing brackets are not counted.
    return str == null
            ? 0
            : str.split(beforeQuoted).length - 1;
  }

  @Override
  public String getPattern(final int count)
  {
    // For count 1 with Spring brackets this yields (.*)\Q${\E(.*)\Q}\E(.*); a count of 0 yields an
    // empty pattern.
    final String shortPattern = beforeQuoted + "(.*)" + afterQuoted;
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++)
    {
      sb.append("(.*)").append(shortPattern);
    }
    if (sb.length() > 0)
    {
      sb.append("(.*)");
    }
    return sb.toString();
  }


  /**
   * Values of any other type, including null, yield an empty set; for a map only the values are
   * searched, not the keys.
   */
  @Override
  public Set<String> obtainVariables(final Object value)
  {
    final Set<String> result = new HashSet<String>();
    if (value instanceof String)
    {
      result.addAll(doObtainVariables((String) value));
    }
    else if (value instanceof List)
    {
      for (final Object v : (List<? extends Object>) value)
      {
        result.addAll(obtainVariables(v));
      }
    }
    else if (value instanceof Set)
    {
      for (final Object v : (Set<? extends Object>) value)
      {
        result.addAll(obtainVariables(v));
      }
    }
    else if (value instanceof Map)
    {
      for (final Object v : ((Map<? extends Object, ? extends Object>) value).values())
      {
        result.addAll(obtainVariables(v));
      }
    }
    else if (value instanceof ValueBean)
    {
      result.addAll(((ValueBean)value).getVariables(this));
    }
    else if (value instanceof ValueFactoryBean)
    {
      result.addAll(((ValueFactoryBean)value).getVariables(this));
    }
    else if (value instanceof ValueFactoryBeanReference)
    {
      result.addAll(((ValueFactoryBeanReference)value).getVariables(this));
    }
    return result;
  }

  private Set<String> doObtainVariables(final String value)
  {
    final Set<String> result = new HashSet<String>();
    final int count = getCount(value);
    if (count > 0)
    {
      // Only the first match is read; the even groups 2, 4, and so on hold the variable names, and
      // duplicates collapse in the set.
      final Pattern p = Pattern.compile(getPattern(count));
      final Matcher matcher = p.matcher(value);
      if (matcher.find())
      {
        for (int i = 1; i <= count; i++)
        {
          result.add(matcher.group(2 * i));
        }
      }
    }
    return result;
  }


  /**
   * Returns new collections rather than changing the given one; set elements are passed to
   * doReplace as strings, while list and map values recurse. Bean values are deep-copied before
   * their own replace runs, so the original is left as it was, and unsupported types throw
   * UnsupportedOperationException.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T replace(final T object,
                       final String variable,
                       final Object value)
  {
    if (object instanceof String)
    {
      return (T)doReplace((String) object, variable, value);
    }
    if (object instanceof List)
    {
      final List<Object> list = new ArrayList<Object>();
      for (final Object v : (List<Object>) object)
      {
        list.add(replace(v, variable, value));
      }
      return (T)list;
    }
    if (object instanceof Set)
    {
      final Set<Object> set = new HashSet<Object>();
      for (final Object v : (Set<? extends Object>) object)
      {
        set.add(doReplace((String) v, variable, value));
      }
      return (T)set;
    }
    if (object instanceof Map)
    {
      final Map<String, Object> map = new HashMap<String, Object>();
      for (final Map.Entry<String, Object> v : ((Map<String, Object>) object).entrySet())
      {
        map.put(v.getKey(), replace(v.getValue(), variable, value));
      }
      return (T)map;
    }
    if (object instanceof ValueBean)
    {
      final Value result = ((ValueBean)object).deepCopy();
      result.replace(this, variable, value);
      return (T)result;
    }
    if (object instanceof ValueFactoryBean)
    {
      final Value result = ((ValueFactoryBean)object).deepCopy();
      result.replace(this, variable, value);
      return (T)result;
    }
    if (object instanceof ValueFactoryBeanReference)
    {
      final Value result = ((ValueFactoryBeanReference)object).deepCopy();
      result.replace(this, variable, value);
      return (T)result;
    }
    throw new UnsupportedOperationException("Unsupported object type " + object.getClass());
  }

  public Object doReplace(final String string, final String variable, final Object value)
  {
    final int count = getCount(string);
    if (count > 0)
    {
      final Pattern p = Pattern.compile(getPattern(count));
      final Matcher matcher = p.matcher(string);
      if (matcher.find())
      {
        // When the string is exactly one variable, e.g. '${port}', and it is the one being
        // replaced, the value object itself is returned, keeping its type instead of being turned
        // into text.
        if (count == 1 &&
                matcher.group(1).length() == 0 &&
                matcher.group(3).length() == 0)
        {
          if (matcher.group(2).equals(variable))
          {
            return value;
          }
        }
        // Otherwise the string is rebuilt: the target variable becomes the value's text and every
        // other variable is re-wrapped, e.g. replacing 'a' with 8 in 'x-${a}-${b}' gives
        // 'x-8-${b}'.
        final StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= count; i++)
        {
          builder.append(matcher.group(2 * i - 1));
          final String v = matcher.group(2 * i);
          if (v.equals(variable))
          {
            builder.append(value);
          }
          else
          {
            builder.append(wrap(v));
          }
        }
        builder.append(matcher.group(2 * count + 1));
        return builder.toString();
      }
    }
    // Strings with no openings, or where the pattern does not match, are returned as given.
    return string;
  }
}
