package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.impl.ToolException;
import com.linkedin.cfg.impl.rp.model.ApplicationType;

import org.xeril.util.io.resource.Resource;

/**
 * The application walker acts similarly as a walker: it provides access to the visitors.
 */
public interface ApplicationWalker
{
 
  public Resource getLocation();
  
  public ApplicationType getType();
  
  /**
   * Drives visitor through the application's parts in a fixed order.
   */
  public void walk(ApplicationVisitor visitor) throws ToolException;

}
