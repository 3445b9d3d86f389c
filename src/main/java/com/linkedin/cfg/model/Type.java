/*
 * Kinds of Value; each Value subclass passes one to the base constructor, for example ValueBean
 * passes BEAN.
 */
package com.linkedin.cfg.model;

public enum Type
{
  SIMPLE,
  LIST,
  SET,
  MAP,
  PROPS,
  BEAN,
  FACTORY_BEAN,
  FACTORY_BEAN_REFERENCE,
  INSTANCE_DESCRIPTORS,
  NULL
}
