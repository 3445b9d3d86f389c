/*
 * Shared names for beans, files and system properties. ComponentResourcesLoader uses the .spring,
 * .properties and .springconfig suffixes to pick out a component's files.
 */
package com.linkedin.cfg.impl.rp.app;

/**
 * Constants
 */
public interface ComponentConstants
{

  public static final String MAIN_BEAN_NAME = "__main__";
  public static final String CONFIG_BEAN_NAME = "config";

  public static final String CFG2_FILE_SUFFIX = ".cfg2";
  public static final String SPRING_FILE_SUFFIX = ".spring";
  public static final String SPRING_CONFIG_FILE_SUFFIX = ".springconfig";
  /**
   * Each wildcard is an asterisk followed by its suffix, giving "*.springconfig", "*.spring" and,
   * below, "*.properties".
   */
  public static final String SPRING_CONFIG_FILE_WILDCARD = "*" + SPRING_CONFIG_FILE_SUFFIX;
  public static final String SPRING_FILE_WILDCARD = "*" + SPRING_FILE_SUFFIX;

  /**
   * Several of the bean names here share the lispring: prefix.
   */
  public static final String TERMINATION_HANDLER_NAME = "lispring:terminationHandler";

  public static final String PROPERTY_ACCESSOR_FACTORY_POST_PROCESSOR_NAME = "lispring:propertyAccessorFactoryPostProcessor";

  public static final String CONFIGURATION_LOADER_BEAN_NAME = "lispring:configurationLoader";

  /**
   * Stores all global beans (ex: SpringPropertyAccessor)
   */
  public static final String GLOBAL_BEANS_NAME = "lispring:globalBeans";

  /**
   * The root spring EL property accessor.
   */
  public static final String GLOBAL_PROPERTY_ACCESSOR = "lispring:globalPropertyAccessor";

  public static final String EXPORTABLE_BEANS_NAME = "lispring:exportableBeans";

  public static final String PROPERTIES_FILE_SUFFIX = ".properties";

  public static final String PROPERTIES_FILE_WILDCARD = "*" + PROPERTIES_FILE_SUFFIX;
  public static final String FABRIC_FILE_SUFFIX = ".xml";

  // Java property names
  public static final String COMPONENT_NAME_PROPERTY_NAME = "com.linkedin.component.name";
  public static final String COMPONENT_HIERARCHICAL_NAME_PROPERTY_NAME = "com.linkedin.component.hierarchicalName";
  public static final String APP_TMP_DIR_PROPERTY_NAME = "com.linkedin.app.tmpdir";
  public static final String MAIN_ROOT_DIR_PROPERTY_NAME = "com.linkedin.main.rootdir";
  public static final String APP_ROOT_PROPERTY_NAME = "com.linkedin.app.root";

  // Spring bean default names
  public static final String APP_RESOURCE_MANAGER_BEAN_NAME = "com.linkedin.app.resource.mgr";

  // Constants to reference root component
  public static final String TOP_LEVEL_COMPONENT_NAME = "root";

}
