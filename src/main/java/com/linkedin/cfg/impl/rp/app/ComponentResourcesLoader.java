/*
 * Finds the Spring and property files of one component location, which may be a directory or a
 * single file, and returns them in a stable order. The constructor rejects a missing location and
 * fixes the Spring file filter. The getters then list matching files without recursing, sorted by
 * file name and then by URI.
 */
package com.linkedin.cfg.impl.rp.app;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import org.xeril.util.Utils;
import org.xeril.util.io.resource.FilenameEndsWithResourceFilter;
import org.xeril.util.io.resource.Resource;
import org.xeril.util.io.resource.ResourceFilter;
import org.xeril.util.io.resource.ResourceNotFoundException;

/**
 * Resource loader for a component location specified by a Component.getLocation().
 * It walks the component and finds a set
 * input files.
 */
public class ComponentResourcesLoader
{

  private final Resource _location;
  public static final ResourceFilter SPRING_FILE_RF = new FilenameEndsWithResourceFilter(ComponentConstants.SPRING_FILE_SUFFIX);
  public static final ResourceFilter PROPERTIES_FILE_RF = new FilenameEndsWithResourceFilter(ComponentConstants.PROPERTIES_FILE_SUFFIX);
  public static final ResourceFilter SPRING_CONFIG_FILE_RF = new FilenameEndsWithResourceFilter(ComponentConstants.SPRING_CONFIG_FILE_SUFFIX);

  private final ResourceFilter _springFileResourceFilter;

  /**
   * Stateless ordering by file name, with the URI breaking ties between equal names.
   */
  private static final class ResourceComparator implements Comparator<Resource>
  {

    public static final ResourceComparator INSTANCE = new ResourceComparator();

    public static ResourceComparator instance()
    {
      return INSTANCE;
    }

    @Override
    public int compare(Resource o1, Resource o2)
    {
      int res = Utils.compare(o1.getFilename(), o2.getFilename());
      if (res == 0)
      {
        res = Utils.compare(o1.toURI(), o2.toURI());
      }
      return res;
    }
  }

  public ComponentResourcesLoader(Resource location) throws IOException
  {
    this(location, null);
  }

  public ComponentResourcesLoader(Resource location, final Set<URI> excludedResources) throws IOException
  {
    if (!location.exists())
    {
      // examineSubComponents catches this, logs a warning and skips the component.
      throw new ResourceNotFoundException(location.toURI());
    }
    _location = location;
    if (excludedResources == null)
    {
      _springFileResourceFilter = SPRING_FILE_RF;
    }
    else
    {
      // With an exclusion set, a .spring file is also rejected when its URI is in the set.
      // Property files are not affected.
      _springFileResourceFilter = new FilenameEndsWithResourceFilter(ComponentConstants.SPRING_FILE_SUFFIX)
      {
        @Override
        public boolean accept(Resource resource)
        {
          if (super.accept(resource))
          {
            return !excludedResources.contains(resource.toURI());
          }
          return false;
        }
      };
    }
  }

  /**
   * @return the components XML descriptors if they exist. If there are none it returns an empty array.
   * @throws IOException
   */

  public Resource[] getSpringResources() throws IOException
  {
    if (_location.isDirectory())
    {
      Resource[] springResources = _location.list(_springFileResourceFilter);
      // A null listing is treated as empty.
      return springResources != null ? sort(springResources) : new Resource[]
      {
      };
    }
    else
    {
      // A single-file location is returned alone if it passes the filter. Otherwise the result is
      // empty.
      if (_springFileResourceFilter.accept(_location))
      {
        return new Resource[]
        {
          _location
        };
      }
    }
    return new Resource[]
    {
    };
  }

  /**
   * @return the configuration properties files if they exist. If there are none it returns an empty array.
   * @throws IOException
   */

  public Resource[] getPropertyResources() throws IOException
  {
    Resource[] springConfigResources = getResources(SPRING_CONFIG_FILE_RF);
    Resource[] propertiesResources = getResources(PROPERTIES_FILE_RF);
    Resource[] allResources = new Resource[springConfigResources.length + propertiesResources.length];
    // springconfig files go first
    System.arraycopy(sort(springConfigResources), 0, allResources, 0, springConfigResources.length);
    System.arraycopy(sort(propertiesResources), 0, allResources, springConfigResources.length, propertiesResources.length);
    return allResources;
  }

  /**
   * Returns only those resources that satisfy the given resource filter. This method does not recurse into any sub directories.
   *
   * @throws IOException
   */

  private Resource[] getResources(ResourceFilter resourceFilter) throws IOException
  {
    // Returns the listing unsorted; getPropertyResources sorts it afterwards.
    if (_location.isDirectory())
    {
      Resource[] resources = _location.list(resourceFilter);
      return resources != null ? resources : new Resource[]
      {
      };
    }
    else
    {
      if (resourceFilter.accept(_location))
      {
        return new Resource[]
        {
          _location
        };
      }
    }
    return new Resource[]
    {
    };
  }

  private Resource[] sort(Resource[] resources)
  {
    // Sorting a copy leaves the input array unchanged.
    Resource[] sorted = new Resource[resources.length];
    System.arraycopy(resources, 0, sorted, 0, resources.length);
    Arrays.sort(sorted, ResourceComparator.instance());
    return sorted;
  }
}
