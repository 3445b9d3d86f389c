package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.model.RequiredProperty;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xeril.util.io.resource.Resource;

/**
 * Reads in the required properties for an application's XML configuration.<br/>
 * <ul>
 *   <li>
 *     Returns {@code RequiredProperty} values grouped by the property name
 *   </li>
 * </ul>
 */
public class SpringConfigReader
{
  // our property set
  private final Map<String, List<RequiredProperty>> required;

  public SpringConfigReader(final Resource resource,
                            final String contextName)
          throws IOException
  {
    if (resource == null)
    {
      throw new IllegalArgumentException("Resource is null");
    }

    required = XmlUtils.obtainRequiredProperties(resource, contextName);
  }

  /**
   * Calls visitor.visit, then visitRequired once for each property name, then visitEnd. Map
   * iteration order decides the order of the visitRequired calls.
   */
  public void walk(final RequiredPropertyVisitor visitor)
  {
    visitor.visit();
    for (final Map.Entry<String, List<RequiredProperty>> entry : required.entrySet())
    {
      // The type is taken from the first entry; an empty list would throw here.
      final RequiredProperty rp = entry.getValue().get(0);
      visitor.visitRequired(entry.getKey(), rp.getType(), entry.getValue());
    }
    visitor.visitEnd();
  }
}
