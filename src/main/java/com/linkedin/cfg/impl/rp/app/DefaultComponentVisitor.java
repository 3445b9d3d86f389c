/*
 * A ComponentVisitor that does nothing, so a subclass overrides only the callbacks it needs, as
 * AppDefVisitor does.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.Value;

public class DefaultComponentVisitor implements ComponentVisitor
{
  
  public DefaultComponentVisitor()
  {
  }// DefaultComponentVisitor
  
  @Override
  public void visit(String id,
                    String location)
  {
  }// visit

  @Override
  public void visitWire(String wire, String id)
  {
  }// visitWire

  @Override
  public void visitDefinition(String name, String type, Value defaultValue)
  {
  }// visitDefinition

  @Override
  public ComponentVisitor visitSubComponent()
  {
    // Returning this sends nested components' callbacks to the same instance.
    return this;
  }// visitSubComponent

  @Override
  public void visitEnd()
  {
  }// visitEnd

}
