/*
 * A ConfigurableVisitor that does nothing, so a subclass overrides only what it needs, as
 * AppDefVisitor does with visitDefinition.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.Value;

public class DefaultConfigurableVisitor implements ConfigurableVisitor
{
  
  public DefaultConfigurableVisitor()
  {
  }// DefaultConfigurableVisitor
  
  @Override
  public void visit()
  {
  }// visit

  @Override
  public void visitDefinition(String name, String type, Value value)
  {
  }// visitDefinition

  @Override
  public void visitEnd()
  {
  }// visitEnd

}
