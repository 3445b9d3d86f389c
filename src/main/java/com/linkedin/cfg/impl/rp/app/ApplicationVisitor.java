package com.linkedin.cfg.impl.rp.app;

/**
 * A visitor pattern used to visit the different parts of the file.
 */
public interface ApplicationVisitor
{
  
  /**
   * Called first, before any other callback.
   */
  public void visit(String name,
                    String version);

  public ConfigurableVisitor visitConfigurable();

  public ComponentVisitor visitComponent();

  /**
   * Called last, after every component has been visited.
   */
  public void visitEnd();

}
