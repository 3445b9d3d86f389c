/*
 * Callbacks for a required-property walk: visit, one visitRequired per name with its type and
 * entries, then visitEnd.
 */
package com.linkedin.cfg.impl.rp.app;

import com.linkedin.cfg.model.RequiredProperty;

import java.util.List;

public interface RequiredPropertyVisitor
{
  void visit();

  void visitRequired(final String name, //
                     final String type, //
                     final List<RequiredProperty> properties);

  void visitEnd();
}
