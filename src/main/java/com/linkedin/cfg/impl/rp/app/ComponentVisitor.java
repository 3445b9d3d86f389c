/*
 * Callbacks for one component: visit, then wires, definitions and subcomponents, closed by
 * visitEnd.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.Value;

public interface ComponentVisitor
{
  
  public void visit(String id, String location);

  public void visitWire(String wire, String id);

  public void visitDefinition(String name, String type, Value defaultValue);

  public ComponentVisitor visitSubComponent();

  public void visitEnd();

}
