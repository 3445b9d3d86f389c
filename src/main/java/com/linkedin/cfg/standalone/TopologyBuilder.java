/*
 * Reads a topology properties file, then resolves the variables in every file under a source
 * directory against those properties and writes each result to the matching path under a
 * destination directory. The command line fills the fields through the setters, buildConfig loads
 * the topology list through the resource manager, and the instance apply walks the source tree and
 * calls the static apply once per file. Name, version, source, destination and topology must all
 * be set before buildConfig runs. On the command-line path all five options are required, and
 * destination and topology get a "file:" prefix while source stays a plain file path.
 */
package com.linkedin.cfg.standalone;

import com.linkedin.cfg.impl.ap.CfgWriter;
import com.linkedin.cfg.impl.ap.PropertyFileReader;
import com.linkedin.cfg.impl.rp.UnsealedReader;
import com.linkedin.cfg.model.BracketedVariableStrategy;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.ResolvedProperty;
import com.linkedin.cfg.model.VariableStrategy;
import com.linkedin.cfg.model.VariableUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * The TopologyBuilder takes a source directory of cfg files and transforms them to a new destination directory
 * by applying topology values from a topology file.
 */
public class TopologyBuilder {
    private static final Log LOG = Log.getLog(ConfigBuilder.class.getName());
    
    private String name;
    private String version;
    private String source;
    private String destination;
    private String topology;
    private VariableStrategy strategy;
    private final ResourceManager resourceManager;
    
    public TopologyBuilder() throws FileNotFoundException {
        // The default strategy is built with "$(" as the opening and ")" as the closing delimiter.
        this(new BracketedVariableStrategy("$(", ")"));
    }
    
    public TopologyBuilder(VariableStrategy strategy) throws FileNotFoundException {
        try {
            File rootDir = new File(System.getProperty("user.dir"));
            this.strategy = strategy;
            // The manager is built from the JVM temp directory and the current working directory,
            // with file resources loaded from that same working directory, so relative locations
            // depend on where the JVM was started.
            this.resourceManager = new ResourceManagerImpl(new File(System.getProperty("java.io.tmpdir")), rootDir, 
                new ResourceLoaderImpl(FileResource.createFromRoot(rootDir)));
        } catch(FileNotFoundException fnfe) {
            LOG.error("Problem creating resourceManager: ", fnfe);
            // The exception is rethrown after logging, so a builder is never created without its
            // final resourceManager.
            throw fnfe;
        }
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public VariableStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(VariableStrategy strategy) {
        this.strategy = strategy;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTopology() {
        return topology;
    }

    public void setTopology(String topology) {
        this.topology = topology;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * When it returns at all, it returns true. Any IOException from loading the topology or
     * applying it is wrapped in a ConfigBuilderException that keeps only the exception's toString
     * text.
     */
    public boolean buildConfig() throws ConfigBuilderException {
        try {
            List<ConfigProperty> topologyProperties = PropertyFileReader.loadPropertyFile(
                getResourceManager().getResource(topology));
            apply(topologyProperties);        
            return true;
        } catch(IOException e) {
            LOG.error(e);
            throw new ConfigBuilderException(e.toString());
        }
    }
    
    public void apply(List<ConfigProperty> properties)
            throws IOException {

        // source must name an existing directory; otherwise nothing is read or written.
        File root = new File(source);
        if (!root.isDirectory()) {
            throw new FileNotFoundException("Source directory " + source + " not found");
        }
        List<File> files = getFilesFromPath(root);
        for (File file : files) {
            // The file paths start with the root's normalized path, e.g. "cfg" for "cfg/".
            String outputFilePath = convertSourceToDest(file.getPath(), root.getPath(), destination);
            // Each file is loaded and written on its own, so an IOException on one file stops the
            // loop and leaves earlier outputs in place.
            apply(name, version, file.getPath(), outputFilePath, strategy, properties, resourceManager);
        }
    }

    /**
     * Replaces the first literal occurrence of source in the path. Pattern.quote and
     * quoteReplacement keep regex characters, "$" and backslashes literal. For example, source
     * "cfg", path "cfg/app/a.cfg" and destination "file:out" give "file:out/app/a.cfg".
     */
    private String convertSourceToDest(String inputFilePath, String source, String destination) {
        return inputFilePath.replaceFirst(Pattern.quote(source), Matcher.quoteReplacement(destination));
    }

    /**
     * Walks the tree with an explicit stack instead of recursion, pushing subdirectories and
     * collecting every other entry. Because the stack pops the most recently pushed directory
     * first, later-listed subdirectories are searched before earlier ones, and the order within a
     * directory follows listFiles.
     */
    public static List<File> getFilesFromPath(final File root) {
        List<File> files = new ArrayList<File>();
        Stack<File> directories = new Stack<File>();
        Set<String> seen = new HashSet<String>();
        directories.add(root);
        // Only the root's path is recorded, and a directory whose path is in seen is added to the
        // result as an entry rather than being searched.
        seen.add(root.getPath());
        while (!directories.isEmpty()) {
            File dir = directories.pop();
            for (File file : dir.listFiles()) {
                if (file.isDirectory() && !seen.contains(file.getPath())) {
                    directories.add(file);
                } else {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Takes a plain file path as source and a resource location as destination. The source's
     * required properties are resolved against the supplied properties and then saved under the
     * given name and version.
     */
    public static void apply(final String name, final String version, 
            final String source,
            final String destination, final VariableStrategy strategy,
            List<? extends ConfigProperty> properties,
            final ResourceManager resourceManager) throws IOException {
        List<RequiredProperty> sourceProperties = UnsealedReader.loadCfg(
            FileResource.create(new File(source)), strategy);
        List<ResolvedProperty> resolved = VariableUtils.resolve(
            new HashSet<RequiredProperty>(sourceProperties), strategy, 
            Collections.EMPTY_SET, properties);
        CfgWriter writer = new CfgWriter(name, version);
        Resource destResource = resourceManager.getResource(destination);
        // Missing parent directories are created first. A false result from mkdirs is turned into
        // an IOException so the save is never attempted into a directory that is not there.
        if (!destResource.getFile().getParentFile().exists()) {
            if (!destResource.getFile().getParentFile().mkdirs()) {
                throw new IOException("Unable to mkdirs " + destResource);
            }
        }
        writer.save(destResource, resolved);
    }
    
    /**
     * The same option set is used for parsing and for the usage text. Every option except h takes
     * an argument.
     */
    private static final Options OPTIONS = new Options();
    static {
        OPTIONS.addOption("n", true, "name to use in CfgWriter");
        OPTIONS.addOption("v", true, "version to use in CfgWriter");
        OPTIONS.addOption("s", true, "source directory to crawl");
        OPTIONS.addOption("d", true, "destination directory to write to");
        OPTIONS.addOption("t", true, "path to topology.properties");
        OPTIONS.addOption("h", false, "print this message");

    }
    
    /**
     * Exit codes: 0 after -h, 1 for a command-line error, which also prints usage, and 2 when the
     * build fails. A FileNotFoundException from the constructor propagates out of main.
     */
    public static void main(String... args) throws FileNotFoundException {
        TopologyBuilder builder = new TopologyBuilder();
        try {
            parseCommandLine(args, builder);
            if (!builder.buildConfig()) {
                System.out.println("Unable to build config");
                System.exit(2);
            }
        } catch (ParseException pe) {
            System.out.println("Unable to parse command line: " + 
                pe.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ConfigBuilder", OPTIONS);
            System.exit(1);
        } catch(ConfigBuilderException e) {
            System.out.println(e.getMessage());
            System.exit(2);
        }
    }
    
    /**
     * Options are checked in the fixed order n, v, s, d, t, and the first missing one throws, so
     * the message names only that first gap. -h prints usage and exits with 0 before any of these
     * checks.
     */
    private static void parseCommandLine(String[] args, TopologyBuilder builder) 
    throws ParseException {
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = parser.parse(OPTIONS, args);
        if (cmd.hasOption("h")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("TopologyBuilder", OPTIONS);
            System.exit(0);
        }
        if (cmd.hasOption("n")) {
            builder.setName(cmd.getOptionValue("n"));
            if (cmd.hasOption("v")) {
                builder.setVersion(cmd.getOptionValue("v"));
                if (cmd.hasOption("s")) {
                    builder.setSource(cmd.getOptionValue("s"));
                    if (cmd.hasOption("d")) {
                        // The "file:" prefix makes the destination resolve through the resource
                        // manager. Because the prefix is carried into every output path, each
                        // file's destination resolves the same way.
                        builder.setDestination("file:" + cmd.getOptionValue("d"));
                        if (cmd.hasOption("t")) {
                            builder.setTopology("file:" + cmd.getOptionValue("t"));
                        } else {
                            throw new ParseException("Missing topology file");
                        }
                    } else {
                        throw new ParseException("Missing destination directory");
                    }
                } else {
                    throw new ParseException("Missing source");
                }
            } else {
                throw new ParseException("Missing version");
            }
        } else {
            throw new ParseException("Missing name");
        }
    }
    
}
