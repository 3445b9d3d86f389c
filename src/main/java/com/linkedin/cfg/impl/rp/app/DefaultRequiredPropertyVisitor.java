/*
 * A RequiredPropertyVisitor whose visit, visitRequired and visitEnd all do nothing, so a subclass
 * overrides only the callbacks it needs.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.RequiredProperty;

import java.util.List;

public class DefaultRequiredPropertyVisitor implements RequiredPropertyVisitor
{

  public DefaultRequiredPropertyVisitor()
  {
  }// DefaultRequiredPropertyVisitor
  
  public void visit()
  {
  }// visit
  
  public void visitRequired(String name,
                            String location,
                            List<RequiredProperty> properties)
  {
  }// visitRequired
  
  public void visitEnd()
  {
  }// visitEnd
  
}
