/*
 * Converts a Java properties file into a .src file. Each key and value becomes an
 * AvailableProperty whose source is the input resource, and SrcWriter saves the list. The file
 * paths live in static fields that parseCommandLine fills, so main sets up the resource manager
 * and parses the arguments before it reads any file. Paths resolve against the current working
 * directory without the "file:" prefix that ConfigBuilder adds.
 */
package com.linkedin.cfg.standalone;

import com.linkedin.cfg.impl.ap.SrcWriter;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ValueString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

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

public class PropertiesToSrcBuilder {

  private static final Log _log = Log.getLog(PropertiesToSrcBuilder.class.getName());

  /**
   * Static state that main sets; it is not reset between calls.
   */
  private static ResourceManager resourceManager;
  private static String propertiesFile;
  private static String srcFile;

  private static final Options options = new Options();

  static {
    options.addOption("p", true, "properties file");
    options.addOption("s", true, "output config .src file");
    options.addOption("h", false, "print this message");
  }

  /**
   * A command-line error, a missing input file or a missing parent directory for the output is
   * reported, and main then returns normally without writing anything.
   */
  public static void main(String... args) throws Exception {

    try {
      File rootDir = new File(System.getProperty("user.dir"));

      resourceManager = new ResourceManagerImpl(
          new File(System.getProperty("java.io.tmpdir")),
          rootDir,
          new ResourceLoaderImpl(FileResource.createFromRoot(rootDir)));
    } catch (FileNotFoundException e) {
      _log.error("Problem creating resourceManager: ", e);
      throw e;
    }

    try {
      parseCommandLine(args);
    } catch (ParseException pe) {
      System.out.println(pe.getMessage());
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("PropertiesToSrcBuilder", options);
      return;
    }

    Resource pfResource = resourceManager.getResource(propertiesFile);

    if (!pfResource.exists()) {
      _log.error(propertiesFile + " does not exist");
      return;
    }

    Resource sfResource = resourceManager.getResource(srcFile);

    // Only the parent is checked; the .src file itself is created or overwritten by SrcWriter.
    if (!sfResource.getParentResource().exists()) {
      _log.error("Parent for " + srcFile + " does not exist");
      return;
    }

    try {
      Properties properties = new Properties();

      try (InputStream in = pfResource.getInputStream()) {
        properties.load(in);
      }

      List<AvailableProperty> list = new ArrayList<AvailableProperty>();

      // propertyNames also includes defaults and follows the hash order of Properties, so the
      // output order is not the file order.
      for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        String value = properties.getProperty(key);

        list.add(new AvailableProperty(key, new ValueString(value), pfResource));

      }

      SrcWriter writer = new SrcWriter();

      writer.save(sfResource, list);
    } catch (IOException e) {
      _log.error(e);
      System.err.println("Ack. got " + e.toString());
      // The error is logged and printed, then rethrown, so main ends with the exception.
      throw e;
    }
  }

  private static void parseCommandLine(String[] args) throws ParseException {

    CommandLineParser parser = new PosixParser();
    CommandLine cmd = parser.parse(options, args);

    // Help exits the JVM with status 0 before any other option is checked.
    if (cmd.hasOption("h")) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("PropertiesToSrcBuilder", options);
      System.exit(0);
    }

    // Both -p and -s are required; -p is checked first, so it is reported first when both are
    // missing.
    if (cmd.hasOption("p")) {
      propertiesFile = cmd.getOptionValue("p");

      if (cmd.hasOption("s")) {
        srcFile = cmd.getOptionValue("s");

      } else {
        throw new ParseException("Missing output .src file");
      }

    } else {
      throw new ParseException("Missing properties file");
    }

  }

  public static class PropertiesToSrcBuilderException extends Exception {
    public PropertiesToSrcBuilderException(String s) {
      super(s);
    }
  }
}
