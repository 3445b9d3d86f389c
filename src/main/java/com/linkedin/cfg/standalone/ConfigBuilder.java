/*
 * Builds resolved .cfg files for one service on one fabric from a tree of property sources under
 * the config root. For each build it stacks the sources in order: caller overrides, application
 * tag files, the app-fabric source, the application source, fabric tag files and the fabric file.
 * It resolves variables in that stack against the app-def required properties and the metadata
 * set, and writes application.cfg under the destination. It then writes machine.cfg and
 * instance.cfg files, each resolved on top of the layers above it. A default build with no tags
 * runs first, then one build per tag permutation. The command line fills the fields through the
 * setters, and buildConfig reads them.
 */
package com.linkedin.cfg.standalone;

import com.linkedin.cfg.impl.PropertyUtils;
import com.linkedin.cfg.impl.ap.CfgWriter;
import com.linkedin.cfg.impl.ap.FabricReader;
import com.linkedin.cfg.impl.ap.SrcReader;
import com.linkedin.cfg.impl.rp.AppDefReader;
import com.linkedin.cfg.model.BracketedVariableStrategy;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.ResolvedProperty;
import com.linkedin.cfg.model.VariableStrategy;
import com.linkedin.cfg.model.VariableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.xeril.log.Log;
import org.xeril.util.io.resource.FileResource;
import org.xeril.util.io.resource.Resource;
import org.xeril.util.io.resource.ResourceFilter;
import org.xeril.util.io.resource.ResourceLoaderImpl;
import org.xeril.util.io.resource.ResourceManager;
import org.xeril.util.io.resource.ResourceManagerImpl;

/**
 * Configuration file builder.
 *
 * <p/>Configuration properties are read from the config root hierarchy.
 *
 * <p/>This builder either overwrites or creates new .cfg file(s) under the given destination tree.
 * The hierarchy of the .cfg file(s) reflects the tree of configuration elements.
 *
 * <pre>
 * usage: ConfigBuilder
 *  -c <arg>   config root
 *  -a <arg>   app def file
 *  -f <arg>   fabric
 *  -h         print this message
 *  -k <arg>   key
 *  -m <arg>   Acme metadata
 *  -s <arg>   service
 *  -t         compile only tags
 *  -v <arg>   version
 *  -w <arg>   enforce '-war' suffix
 *  -d <arg>   destination
 * </pre>
 */
public class ConfigBuilder {

  private static final Log LOG = Log.getLog(ConfigBuilder.class.getName());

  /**
   * Accepts source files named "machine-<machine>.src" in the app-fabric directory.
   */
  private static final ResourceFilter MACHINE_RESOURCE_FILTER = new ResourceFilter() {
    @Override
    public boolean accept(Resource resource) {
      String fileName = resource.getFilename();
      return fileName.startsWith("machine-") && fileName.endsWith(".src");
    }
  };
  /**
   * Accepts source files named "instance-<machine>-<instance>.src" in the app-fabric directory.
   */
  private static final ResourceFilter INSTANCE_RESOURCE_FILTER = new ResourceFilter() {
    @Override
    public boolean accept(Resource resource) {
      String fileName = resource.getFilename();
      return fileName.startsWith("instance-") && fileName.endsWith(".src");
    }
  };
  /**
   * Resource location that every path() call starts from; the command line stores it with a
   * "file:" prefix.
   */
  private String configRoot;
  /**
   * Base name of the output directory; the first build sets it to the service name if it is still
   * null.
   */
  private String key;
  private String appDefFile;
  private String fabric;
  private String service;
  private String version;
  private String destination;
  /**
   * Null until setMetaData is called; it is passed unchanged to VariableUtils.resolve.
   */
  private Set<String> metaDataSet;
  private VariableStrategy strategy;
  private final ResourceManager resourceManager;

  public ConfigBuilder() throws FileNotFoundException {
    this(BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY);
  }

  /**
   * Resources resolve against the current working directory, with java.io.tmpdir as the manager's
   * temporary directory; a FileNotFoundException is logged and rethrown.
   */
  public ConfigBuilder(VariableStrategy strategy) throws FileNotFoundException {
    try {
      File rootDir = new File(System.getProperty("user.dir"));
      this.strategy = strategy;
      resourceManager = new ResourceManagerImpl(
          new File(System.getProperty("java.io.tmpdir")),
          rootDir,
          new ResourceLoaderImpl(FileResource.createFromRoot(rootDir)));
    } catch (FileNotFoundException fnfe) {
      LOG.error("Problem creating resourceManager: ", fnfe);
      throw fnfe;
    }
  }

  public VariableStrategy getStrategy() {
    return strategy;
  }

  public void setStrategy(VariableStrategy strategy) {
    this.strategy = strategy;
  }

  public String getConfigRoot() {
    return configRoot;
  }

  public void setConfigRoot(String configRoot) {
    this.configRoot = configRoot;
  }

  public String getAppDefFile() {
    return appDefFile;
  }

  public void setAppDefFile(String appDefFile) {
    this.appDefFile = appDefFile;
  }

  public Set<String> getMetaData() {
    return metaDataSet;
  }

  public void setMetaData(Set<String> set) {
    // Copies the given set, so later changes to the caller's set are not seen; a null set throws
    // from the HashSet constructor.
    metaDataSet = Collections.unmodifiableSet(new HashSet<String>(set));
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getService() {
    return service;
  }

  public void setService(String service) {
    this.service = service;
  }

  public String getFabric() {
    return fabric;
  }

  public void setFabric(String fabric) {
    this.fabric = fabric;
  }

  public void setAppendWarSuffix(boolean appendWarSuffix) {
    // The flag is only logged; appendWarSuffix always reports false.
    LOG.warn("Append WAR suffix flag ignored");
  }

  public boolean appendWarSuffix() {
    return false;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String key() {
    return key;
  }

  public ResourceManager getResourceManager() {
    return resourceManager;
  }

  public boolean buildConfig() throws ConfigBuilderException {
    // Same as building with no caller overrides.
    return buildConfig(Collections.<ConfigProperty>emptyList());
  }

  /**
   * Loads the tag files once, then runs the default build and one build per permutation, all
   * sharing the loaded tag property maps; an IOException becomes a ConfigBuilderException.
   */
  public boolean buildConfig(List<ConfigProperty> overrides) throws ConfigBuilderException {
    try {
      Set<List<String>> tagPermutations = loadTagPermutations(path("app", service, fabric, "tags"));
      List<String> defaultTags = loadDefaultTags(path("app", service, "default-tags"));

      Set<String> allTags = new HashSet<>();

      for (List<String> tags : tagPermutations) {
        allTags.addAll(tags);
      }

      // Default tags are added so that their fabric-level tag files are loaded too.
      allTags.addAll(defaultTags);

      // Both maps hold only tags whose .src file exists; a missing tag is reported later, when a
      // build looks it up.
      Map<String, List<ConfigProperty>> appTagProperties = loadAppTagProperties(allTags);
      Map<String, List<ConfigProperty>> fabricTagProperties = loadFabricTagProperties(allTags);

      // The empty permutation writes the untagged output, under the plain key.
      boolean success = buildConfig(Collections.<String>emptyList(), overrides, defaultTags, fabricTagProperties, appTagProperties);// build the default configuration

      for (List<String> permutation : tagPermutations) {
        // Because of the &&, once one build returns false the remaining permutations are not
        // built.
        success = success && buildConfig(permutation, overrides, defaultTags, fabricTagProperties, appTagProperties);
      }

      return success;
    } catch (IOException ioe) {
      throw new ConfigBuilderException(ioe);
    }
  }

  /**
   * Returns false without writing anything when the app-fabric source is missing; any other
   * failure throws.
   */
  private boolean buildConfig(List<String> tagPermutation,
                              List<ConfigProperty> overrides,
                              List<String> defaultTags,
                              Map<String, List<ConfigProperty>> fabricTagProperties,
                              Map<String, List<ConfigProperty>> appTagProperties) throws ConfigBuilderException {
    if (key == null)
      key = service;

    String taggedKey = key;

    // For example, key "svc" with permutation [beta, ei] gives the directory "svc-beta-ei"; the
    // default build keeps "svc".
    for (String tag : tagPermutation) {
      taggedKey = taggedKey + "-" + tag;
    }

    Resource appFabricResource = path("app", service, fabric, "fabric.src");

    if (!appFabricResource.exists()) {
      LOG.error("No configuration for " + service + " on fabric " + fabric);
      LOG.error("tried path '" + appFabricResource.getFilename() + " : " + appFabricResource.toString());
      return false;
    }

    try {
      Set<RequiredProperty> appDefProperties = new HashSet<>(AppDefReader.loadAppDef(resourceManager.getResource(appDefFile)));
      List<ConfigProperty> fabricProperties = FabricReader.loadFabric(path("fabric", fabric + ".fabric"));
      List<ConfigProperty> appProperties = SrcReader.loadSource(path("app", service, "application.src"));
      List<ConfigProperty> appFabricProperties = SrcReader.loadSource(appFabricResource);
      // Layers are added from the caller's overrides down to the fabric file, and the whole list
      // is passed in this order to resolve and, later, to PropertyUtils.merge.
      List<List<? extends ConfigProperty>> properties = new ArrayList<>();

      properties.add(overrides);

      // Only the permutation's own tags are used at application level, with the last tag of the
      // permutation first; default tags do not take part here.
      for (String tag : reverse(tagPermutation)) {
        List<ConfigProperty> tagProperties = appTagProperties.get(tag);

        if (tagProperties != null)
          properties.add(tagProperties);
        else
          LOG.warn("could not find application level tag for " + tag);
      }

      properties.add(appFabricProperties);
      properties.add(appProperties);

      // At fabric level the permutation and the default tags are combined, so for [beta] with
      // defaults [base] the order is base, then beta.
      for (String tag : reverse(tagPermutation, defaultTags)) {
        List<ConfigProperty> tagProperties = fabricTagProperties.get(tag);

        if (tagProperties != null)
          properties.add(tagProperties);
        else
          LOG.warn("could not find fabric level tag for " + tag);
      }

      properties.add(fabricProperties);

      // Throws if nothing resolves, so an empty stack fails the build.
      List<ResolvedProperty> resolved = resolve(appDefProperties, strategy, properties.toArray(new List[properties.size()]));
      Resource destinationRoot = resourceManager.getResource(destination);
      // Each permutation gets its own subdirectory of the destination, named by the tagged key.
      Resource serviceRoot = destinationRoot.createRelative(taggedKey);

      mkpath(serviceRoot);

      CfgWriter writer = new CfgWriter(service, version);

      writer.save(serviceRoot.createRelative("application.cfg"), resolved);

      // Machine and instance sources come from the same app-fabric directory that holds
      // fabric.src.
      Map<String, List<ConfigProperty>> machineMap = loadMachineProperties(path("app", service, fabric));
      Map<String, Map<String, List<ConfigProperty>>> machineInstanceMap = loadInstanceProperties(path("app", service, fabric));
      List<ConfigProperty> mergedAppProperties = null;
      // The union covers machines that have only instance files and no machine file.
      Set<String> machineNames = new HashSet<>();

      machineNames.addAll(machineMap.keySet());
      machineNames.addAll(machineInstanceMap.keySet());

      for (String machineName : machineNames) {
        // Computed once, on the first machine, and only when at least one machine or instance file
        // exists.
        if (mergedAppProperties == null)
          mergedAppProperties = PropertyUtils.merge(properties.toArray(new List[properties.size()]));

        Resource machineRoot = serviceRoot.createRelative(machineName);
        List<ConfigProperty> machine = machineMap.containsKey(machineName) ? machineMap.get(machineName) : Collections.<ConfigProperty>emptyList();

        // Only machines with their own source file get a machine.cfg. An instance-only machine
        // still gets its directory, because mkpath on an instance creates its parents.
        if (machineMap.containsKey(machineName)) {
          resolved = resolve(appDefProperties, strategy, machine, mergedAppProperties);
          // The resolved machine values are trimmed with PropertyUtils.trim, using
          // PropertyUtils.effective of the machine list over the app properties merged with the
          // app-def properties.
          resolved = PropertyUtils.trim(resolved, PropertyUtils.effective(PropertyUtils.merge(mergedAppProperties, new ArrayList<ConfigProperty>(appDefProperties)), machine));

          mkpath(machineRoot);
          writer.save(machineRoot.createRelative("machine.cfg"), resolved);
        }

        List<ConfigProperty> mergedMachineProperties = null;
        // Missing instance entries become an empty map, so the inner loop is skipped.
        Map<String, List<ConfigProperty>> instanceMap = machineInstanceMap.containsKey(machineName) ? machineInstanceMap.get(machineName) : Collections.<String, List<ConfigProperty>>emptyMap();

        for (String instanceName : instanceMap.keySet()) {
          // Instance values are resolved on top of machine + app properties, the machine list
          // first so that its values win. It is empty when only instance files exist for that
          // machine.
          if (mergedMachineProperties == null)
            mergedMachineProperties = PropertyUtils.merge(machine, mergedAppProperties);

          List<ConfigProperty> instance = instanceMap.get(instanceName);

          resolved = resolve(appDefProperties, strategy, instance, mergedMachineProperties);
          // Same trimming as at machine level, with the instance list over the merged machine and
          // app properties.
          resolved = PropertyUtils.trim(resolved, PropertyUtils.effective(PropertyUtils.merge(mergedMachineProperties, new ArrayList<ConfigProperty>(appDefProperties)), instance));

          Resource instanceRoot = machineRoot.createRelative(instanceName);

          mkpath(instanceRoot);
          writer.save(instanceRoot.createRelative("instance.cfg"), resolved);
        }
      }

      return true;
    } catch (IOException e) {
      LOG.error(e);
      // Only the exception's text is passed on, not the exception itself.
      throw new ConfigBuilderException(e.toString());
    }
  }

  /**
   * Concatenates the lists, keeps only the first occurrence of each tag, then reverses the result.
   * For example, ([a, b], [b, c]) gives [a, b, c] and then [c, b, a].
   */
  private static List<String> reverse(List<String>... lists) {
    List<String> reversedLists = new ArrayList<>();
    Set<String> tags = new HashSet<>();

    for (List<String> list : lists) {
      for (String tag : list) {
        if (!tags.contains(tag)) {
          tags.add(tag);
          reversedLists.add(tag);
        }
      }
    }

    Collections.reverse(reversedLists);

    return reversedLists;
  }

  /**
   * Options shared by main and parseCommandLine; -t is declared but never read.
   */
  private static final Options OPTIONS = new Options();

  static {
    OPTIONS.addOption("c", true, "config root");
    OPTIONS.addOption("a", true, "app def file");
    OPTIONS.addOption("f", true, "fabric");
    OPTIONS.addOption("k", true, "key");
    OPTIONS.addOption("w", true, "enforce '-war' suffix");
    OPTIONS.addOption("s", true, "service");
    OPTIONS.addOption("v", true, "version");
    OPTIONS.addOption("d", true, "destination");
    OPTIONS.addOption("t", false, "compile only tags");
    OPTIONS.addOption("m", true, "Acme metadata");
    OPTIONS.addOption("h", false, "print this message");
  }

  /**
   * Executable.
   */
  public static void main(String... args) throws FileNotFoundException {
    ConfigBuilder builder = new ConfigBuilder();

    try {
      parseCommandLine(args, builder);

      // Exit status is 2 when the app-fabric source is missing or the build throws, 1 on a
      // command-line error, and 0 otherwise.
      if (!builder.buildConfig()) {
        System.out.println("Skipping config build for " + builder.getFabric());
        System.exit(2);
      }
    } catch (ParseException pe) {
      System.out.println("Unable to parse command line: " + pe.getMessage());
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("ConfigBuilder", OPTIONS);
      System.exit(1);
    } catch (ConfigBuilderException e) {
      System.out.println(e.getMessage());
      System.exit(2);
    }
  }

  /**
   * Creates the directory and any missing parents; it fails when mkdirs returns false or the
   * resource has no backing file.
   */
  private static void mkpath(Resource resource) throws ConfigBuilderException {
    try {
      if (!resource.getFile().exists()) {
        if (!resource.getFile().mkdirs()) {
          throw new ConfigBuilderException("Unable to mkdirs " + resource);
        }
      }
    } catch (IOException ioe) {
      throw new ConfigBuilderException("While trying to mkpath: " + resource.getFilename(), ioe);
    }
  }

  /**
   * Options are checked in the order c, a, s, v, m, d, f, and the first missing one is reported;
   * -h prints help and exits with status 0 before any of these checks.
   */
  private static void parseCommandLine(String[] args, ConfigBuilder builder) throws ParseException {
    CommandLineParser parser = new PosixParser();
    CommandLine cmd = parser.parse(OPTIONS, args);

    if (cmd.hasOption("h")) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("ConfigBuilder", OPTIONS);
      System.exit(0);
    }

    if (cmd.hasOption("c")) {
      // The config root, app-def and destination values get a "file:" prefix; service, version,
      // fabric and key are stored as given.
      String configRoot = "file:" + cmd.getOptionValue("c");
      Resource cfgRootResource = builder.getResourceManager().getResource(configRoot);

      if (cfgRootResource == null)
        throw new ParseException("Unable to find config root: " + configRoot);
      if (!cfgRootResource.exists())
        throw new ParseException("Config root does not exist: " + configRoot);

      builder.setConfigRoot(configRoot);

      if (cmd.hasOption("a")) {
        builder.setAppDefFile("file:" + cmd.getOptionValue("a"));

        if (cmd.hasOption("s")) {
          builder.setService(cmd.getOptionValue("s"));

          if (cmd.hasOption("v")) {
            builder.setVersion(cmd.getOptionValue("v"));

            if (cmd.hasOption("m")) {
              String metaData = cmd.getOptionValue("m");
              Set<String> metaDataSet = new HashSet<>();

              // For example, "a, ,b" becomes {a, b}: entries are trimmed, and blank ones are
              // dropped.
              for (String md : metaData.split(",")) {
                md = md.trim();

                if (md.length() > 0)
                  metaDataSet.add(md);
              }

              builder.setMetaData(metaDataSet);

              if (cmd.hasOption("d")) {
                builder.setDestination("file:" + cmd.getOptionValue("d"));

                if (cmd.hasOption("f")) {
                  builder.setFabric(cmd.getOptionValue("f"));

                  if (cmd.hasOption("k"))
                    builder.setKey(cmd.getOptionValue("k"));

                  if (cmd.hasOption("w"))
                    builder.setAppendWarSuffix(Boolean.parseBoolean(cmd.getOptionValue("w")));
                } else {
                  throw new ParseException("Missing fabric name");
                }
              } else {
                throw new ParseException("Missing destination directory");
              }
            } else {
              throw new ParseException("Missing Acme metadata");
            }
          } else {
            throw new ParseException("Missing version");
          }
        } else {
          throw new ParseException("Missing service");
        }
      } else {
        throw new ParseException("Missing app-def file");
      }
    } else {
      throw new ParseException("Missing config root");
    }
  }

  /**
   * Wraps VariableUtils.resolve with the builder's metadata set and turns an empty result into an
   * exception. Each seed list is a layer, given in the caller's order.
   */
  private List<ResolvedProperty> resolve(
      Set<RequiredProperty> required,
      VariableStrategy strategy,
      List<? extends ConfigProperty>... seeds) throws ConfigBuilderException {
    List<ResolvedProperty> resolved = VariableUtils.resolve(required, strategy, getMetaData(), seeds);

    if (resolved.isEmpty())
      throw new ConfigBuilderException("Unable to resolve properties");
    return resolved;
  }

  private static Map<String, List<ConfigProperty>> loadMachineProperties(Resource appFabricRoot) throws IOException {
    Map<String, List<ConfigProperty>> result = new HashMap<String, List<ConfigProperty>>();

    if (appFabricRoot.exists() && appFabricRoot.isDirectory()) {
      for (Resource resource : appFabricRoot.list(MACHINE_RESOURCE_FILTER)) {
        String fileName = resource.getFilename();
        // Strips the 8-character "machine-" prefix and the 4-character ".src" suffix, so
        // "machine-host1.src" gives "host1".
        String machineName = fileName.substring(8, fileName.length() - 4);

        LOG.debug("Found properties for machine " + machineName);

        result.put(machineName, SrcReader.loadSource(resource));
      }
    }

    return result;
  }

  private Map<String, Map<String, List<ConfigProperty>>> loadInstanceProperties(Resource appFabricRoot) throws IOException {
    Map<String, Map<String, List<ConfigProperty>>> result = new HashMap<String, Map<String, List<ConfigProperty>>>();

    if (appFabricRoot.exists() && appFabricRoot.isDirectory()) {
      for (Resource resource : appFabricRoot.list(INSTANCE_RESOURCE_FILTER)) {
        String fileName = resource.getFilename();
        // The last hyphen separates machine from instance, so "instance-web-1-a.src" gives machine
        // "web-1" and instance "a"; an instance name cannot contain a hyphen.
        String machineName = fileName.substring(9, fileName.lastIndexOf("-"));
        String instanceName = fileName.substring(fileName.lastIndexOf("-") + 1, fileName.length() - 4);

        LOG.debug("Found properties for instance " + instanceName + " on " + machineName);

        Map<String, List<ConfigProperty>> map = result.get(machineName);

        if (map == null) {
          result.put(machineName, map = new HashMap<String, List<ConfigProperty>>());
        }

        map.put(instanceName, SrcReader.loadSource(resource));
      }
    }

    return result;
  }

  /**
   * Only the first line that is neither empty nor a comment is read, split on commas without
   * trimming; a missing file gives an immutable empty list.
   */
  private List<String> loadDefaultTags(Resource tagFile) throws IOException {
    if (tagFile.exists()) {
      try (BufferedReader br = new BufferedReader(new InputStreamReader(tagFile.getInputStream()))) {
        String line;

        while ((line = br.readLine()) != null) {
          if (!line.startsWith("#") && line.length() > 0) {
            String[] defaultTags = line.split("\\,");

            return new ArrayList<String>(Arrays.asList(defaultTags));
          }
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * Each line that is neither empty nor a comment becomes one permutation. Identical lines
   * collapse in the set, and the HashSet gives no fixed build order.
   */
  private Set<List<String>> loadTagPermutations(Resource appFabricRoot) throws IOException {
    Set<List<String>> tags = new HashSet<>();

    if (appFabricRoot.exists()) {
      try (BufferedReader br = new BufferedReader(new InputStreamReader(appFabricRoot.getInputStream()))) {
        String line;

        while ((line = br.readLine()) != null) {
          if (!line.startsWith("#") && line.length() > 0) {
            String[] tagPermutation = line.split("\\,");

            tags.add(new ArrayList<String>(Arrays.asList(tagPermutation)));
          }
        }
      }
    }

    return tags;
  }

  /**
   * Looks up app/<service>/<fabric>/<tag>.src for each tag.
   */
  private Map<String, List<ConfigProperty>> loadAppTagProperties(Set<String> tags) throws IOException {
    Map<String, List<ConfigProperty>> propertyMap = new HashMap<>();

    for (String tag : tags) {
      Resource p = path("app", service, fabric, tag + ".src");

      if (p.exists()) {
        propertyMap.put(tag, SrcReader.loadSource(p));
      }
    }

    return propertyMap;
  }

  /**
   * Looks up fabric/<fabric>/<tag>.src for each tag, next to the fabric/<fabric>.fabric file.
   */
  private Map<String, List<ConfigProperty>> loadFabricTagProperties(Set<String> tags) throws IOException {
    Map<String, List<ConfigProperty>> propertyMap = new HashMap<>();

    for (String tag : tags) {
      Resource p = path("fabric", fabric, tag + ".src");

      if (p.exists()) {
        propertyMap.put(tag, SrcReader.loadSource(p));
      }
    }

    return propertyMap;
  }

  /**
   * Appends each segment below the config root with createRelative, so path("app", "svc",
   * "default-tags") gives <root>/app/svc/default-tags.
   */
  private Resource path(String... paths) {
    Resource resource = getResourceManager().getResource(getConfigRoot());

    for (String path : paths)
      resource = resource.createRelative(path);

    return resource;
  }
}
