/*
 * Generates an application definition file for an (exploded) war, either from the command line or
 * through generateAppDef. main parses options with Commons CLI, checks each required option in a
 * fixed order, stores the values through the setters and then calls buildAppDef. buildAppDef
 * creates a walker over the location, walks it with a visitor that collects entries into an
 * AppDefVisitor, and saves that list with the project name and version to the app def resource.
 * Every field must be set before buildAppDef runs, and all paths resolve through one resource
 * manager rooted at the working directory.
 */
package com.linkedin.cfg.standalone;

import com.linkedin.cfg.impl.rp.AppDefWriter;
import com.linkedin.cfg.impl.rp.ApplicationWalkerFactory;
import com.linkedin.cfg.impl.rp.app.AppDefVisitor;
import com.linkedin.cfg.impl.rp.app.ApplicationWalker;
import com.linkedin.cfg.impl.rp.app.NestedApplicationVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashSet;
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
import org.xeril.util.io.resource.ResourceLoaderImpl;
import org.xeril.util.io.resource.ResourceManager;
import org.xeril.util.io.resource.ResourceManagerImpl;

public class AppDefBuilder {

  private static final Log LOG = Log.getLog(AppDefBuilder.class.getName());

  /**
   * Shared by the parser and by both help printouts; every option except h takes a value.
   */
  private static final Options OPTIONS = new Options();

  static {
    OPTIONS.addOption("l", true, "location of (exploded) war");
    OPTIONS.addOption("w", true, "location of web.xml file");
    OPTIONS.addOption("m", true, "Acme metadata");
    OPTIONS.addOption("a", true, "application name");
    OPTIONS.addOption("v", true, "version");
    OPTIONS.addOption("d", true, "app def file");
    OPTIONS.addOption("h", false, "print this message");
  }

  private final ResourceManager resourceManager;

  private String location;
  private String appConfigFile;
  private String projectName;
  private String version;
  private String appDefFile;
  private Set<String> metaData;

  /**
   * Resources resolve against the JVM's working directory; the system temp directory is passed as
   * the manager's first argument.
   */
  public AppDefBuilder() throws FileNotFoundException {
    File rootDir = new File(System.getProperty("user.dir"));
    this.resourceManager = new ResourceManagerImpl(
      new File(System.getProperty("java.io.tmpdir")),
      rootDir,
      new ResourceLoaderImpl(FileResource.createFromRoot(rootDir)));
  }

  public ResourceManager getResourceManager() {
    return resourceManager;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getAppConfigFile() {
    return appConfigFile;
  }

  public void setAppConfigFile(String appConfigFile) {
    this.appConfigFile = appConfigFile;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getAppDefFile() {
    return appDefFile;
  }

  public void setAppDefFile(String appDefFile) {
    this.appDefFile = appDefFile;
  }

  public Set<String> getMetaData() {
    return metaData;
  }

  public void setMetaData(Set<String> metaData) {
    // The set is copied and wrapped, so later changes to the caller's set do not reach the
    // builder; a null argument makes the HashSet constructor throw NullPointerException.
    this.metaData = Collections.unmodifiableSet(new HashSet<String>(metaData));
  }

  /**
   * location serves twice: as the walker's input and as the source resource recorded by the
   * collecting visitor.
   */
  public void buildAppDef() throws Exception {
    ApplicationWalker reader = ApplicationWalkerFactory.create(
      resourceManager,
      location,
      appConfigFile,
      metaData,
      projectName,
      version);

    LOG.info("");
    LOG.info("Application Type: " + reader.getType());
    LOG.info("Application URI: " + reader.getLocation().toURI().toString());

    Resource source = resourceManager.getResource(location);
    AppDefVisitor writer = new AppDefVisitor(source);
    NestedApplicationVisitor visitor = new NestedApplicationVisitor(writer, metaData);

    // The walk fills the writer's list, so it has to finish before getList is read below.
    reader.walk(visitor);

    Resource adf = resourceManager.getResource(appDefFile);
    AppDefWriter.saveAppDef(adf, writer.getList(), projectName, version);
  }

  /**
   * The builder is constructed outside the try, so a constructor failure propagates instead of
   * printing usage; only ParseException is caught.
   */
  public static void main(String... args) throws Exception {
    AppDefBuilder builder = new AppDefBuilder();

    try {
      CommandLineParser parser = new PosixParser();
      CommandLine cmd = parser.parse(OPTIONS, args);

      if (cmd.hasOption("h")) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("appDefBuilder", OPTIONS);
        return;
      }

      if (!cmd.hasOption("l")) {
        throw new ParseException("Missing location of (exploded) war");
      }
      // Adds the file: scheme before resolving, so "-l build/app" becomes "file:build/app".
      String location = "file:" + cmd.getOptionValue("l");

      if (!builder.getResourceManager().getResource(location).exists()) {
        throw new ParseException("Unable to find location of (exploded) war: " + location);
      }
      builder.setLocation(location);

      if (!cmd.hasOption("w")) {
        throw new ParseException("Missing location of war.xml file");
      }
      builder.setAppConfigFile(cmd.getOptionValue("w"));

      if (!cmd.hasOption("m")) {
        throw new ParseException("Missing Acme metadata");
      }
      Set<String> metaDataSet = new HashSet<String>();
      // Comma-separated values are trimmed and collected into a set, so "-m a, b,a" yields {a, b};
      // "a,,b" also adds an empty string.
      for (String meta: cmd.getOptionValue("m").split(",")) {
        metaDataSet.add(meta.trim());
      }
      builder.setMetaData(metaDataSet);

      if (!cmd.hasOption("a")) {
        throw new ParseException("Missing application name");
      }
      builder.setProjectName(cmd.getOptionValue("a"));

      if (!cmd.hasOption("v")) {
        throw new ParseException("Missing application version");
      }
      builder.setVersion(cmd.getOptionValue("v"));

      if (!cmd.hasOption("d")) {
        throw new ParseException("Unable to find parent directory of app def file");
      }
      String appDefFile = "file:" + cmd.getOptionValue("d");
      // Only the parent directory has to exist; the app def file itself need not exist yet.
      if (!builder.getResourceManager().getResource(appDefFile).getParentResource().exists()) {
        throw new ParseException("Unable to find parent directory for: " + appDefFile);
      }
      builder.setAppDefFile(appDefFile);

      builder.buildAppDef();
    } catch (ParseException pe) {
      // Any missing or invalid option prints its message and then the usage text, and main returns
      // normally without writing anything.
      System.out.println(pe.getMessage());
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("appDefBuilder", OPTIONS);
    }
  }

  public static void generateAppDef(ResourceManager resourceManager,
                                    Set<String> metaDataSet,
                                    String location,
                                    String appConfigFile,
                                    String projectName,
                                    String version,
                                    String appDefFile) throws Exception {

    // The given manager is not used; the new builder below creates its own, rooted at the working
    // directory.
    if (resourceManager != null) {
      LOG.warn("Resource manager is ignored");
    }

    // These argument checks all run before a builder is constructed, so bad arguments throw
    // IllegalArgumentException before any resource is touched.
    if (metaDataSet == null) {
      throw new IllegalArgumentException("Metadata set cannot be null");
    }
    if (location == null) {
      throw new IllegalArgumentException("Location cannot be null");
    }
    if (appConfigFile == null) {
      throw new IllegalArgumentException("App config file cannot be null");
    }
    if (version == null) {
      throw new IllegalArgumentException("Version cannot be null");
    }
    if (appDefFile == null) {
      throw new IllegalArgumentException("App def file cannot be null");
    }

    AppDefBuilder builder = new AppDefBuilder();
    builder.setMetaData(metaDataSet);
    builder.setLocation(location);
    builder.setAppConfigFile(appConfigFile);
    builder.setProjectName(projectName);
    builder.setVersion(version);
    builder.setAppDefFile(appDefFile);

    // Same build path as main, without the existence checks main applies to the location and the
    // app def parent directory.
    builder.buildAppDef();
  }
}
