package com.linkedin.cfg.model;

/**
 * Basic abstraction of a configuration property as {@code String} name and {@link Value} result combination.
 *
 */
public abstract class ConfigProperty extends Property
{
  /* Nothing to do, except for redefine the class as abstract */
}
