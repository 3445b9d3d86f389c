/*
 * Callbacks for application-level definitions, bracketed by visit and visitEnd.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.Value;

public interface ConfigurableVisitor
{
  
  public void visit();

  public void visitDefinition(String name, String type, Value defaultValue);

  public void visitEnd();

}
