package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.RequiredProperty;

import java.io.IOException;
import java.util.List;

import org.xeril.util.io.resource.Resource;

/**
 * Basic interface for a configuration loader, i.e. one that converts literal configuration sources into a {@code List}
 * of {@link RequiredProperty} items.
 *
 */
public interface RequiredPropertyReader
{
  /**
   * Parses the resource and returns every required property it declares.
   */
  List<RequiredProperty> load(final Resource resource)
          throws IOException;
}
