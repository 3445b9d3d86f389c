/*
 * Collects one RequiredProperty per definition reported during a walk, tagging each with the
 * source given at construction. Application-level and component definitions both go through the
 * private visitDefinition. The name, version and end callbacks are ignored.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.Value;

import java.util.ArrayList;
import java.util.List;

import org.xeril.util.io.resource.Resource;

/**
 * A visitor which collects all RequiredProperties.
 * It instantiates the default implementation and collects definitions.
 */
public class AppDefVisitor implements ApplicationVisitor
{
  
  private final List<RequiredProperty> list = new ArrayList<RequiredProperty>();

  private final Resource source;

  public AppDefVisitor(Resource source)
  {
    if(source == null)
    {
      throw new IllegalArgumentException("Source cannot be null");
    }
    this.source = source;
  }// AppDefVisitor
  
  /**
   * Returns the internal list itself, and later walks keep appending to it.
   */
  public List<RequiredProperty> getList()
  {
    return list;
  }// getList
  
  @Override
  public void visit(String name,
                    String version)
  {
  }// visit

  @Override
  public ConfigurableVisitor visitConfigurable()
  {
    return new DefaultConfigurableVisitor()
    {
    	public void visitDefinition(String _name, String _type, Value _defaultValue)
    	{
    		AppDefVisitor.this.visitDefinition(_name, _type, _defaultValue);
    	}
    };
  }// visitConfigurable

  @Override
  public ComponentVisitor visitComponent()
  {
    // DefaultComponentVisitor.visitSubComponent returns this, so definitions of nested components
    // reach this same visitor and are collected too.
    return new DefaultComponentVisitor()
    {
    	public void visitDefinition(String _name, String _type, Value _defaultValue)
    	{
    		AppDefVisitor.this.visitDefinition(_name, _type, _defaultValue);
    	}
    };
  }// visitComponent

  @Override
  public void visitEnd()
  {
  }// visitEnd

  private void visitDefinition(String name, String type, Value defaultValue)
  {
    this.list.add(new RequiredProperty(name, type, defaultValue, this.source));
  }// visitDefinition

}
