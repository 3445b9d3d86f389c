package com.linkedin.cfg.impl.rp.model;

/** Top level element in an application description */
public class Application extends Component
{
  /**
   * Version is null until it is set.
   */
  private String version;

  public Application(String id, String location)
  {
    super(id, location);
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }
}
