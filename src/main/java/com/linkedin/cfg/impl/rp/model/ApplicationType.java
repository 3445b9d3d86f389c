/*
 * Distinguishes the two application kinds: web archive or command line.
 */
package com.linkedin.cfg.impl.rp.model;

public enum ApplicationType
{
  WAR_APPLICATION,
  CMDLINE_APPLICATION
}
