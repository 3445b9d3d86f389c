/*
 * Builds an Application model for a WAR, either packaged and read through jar: URIs, or exploded
 * as a directory. The constructor locates the config file, collects component paths from
 * context-params named components, and appends the default component folder. It then makes two
 * passes over those paths. The first gathers AvailableProperty defaults. The second walks Spring
 * resources, adding definitions through addDefinition and registering components. addDefinition
 * recursively adds the variables referenced by default values as optional definitions. Bad
 * arguments raise IllegalArgumentException, and IO, URI and parse failures raise ToolException.
 */
package com.linkedin.cfg.impl.rp;

import com.linkedin.cfg.impl.ToolException;
import com.linkedin.cfg.impl.Utils;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.impl.ap.ConfigPropertyReader;
import com.linkedin.cfg.impl.ap.ConfigPropertyReaderUtil;
import com.linkedin.cfg.impl.rp.app.AbstractApplicationReader;
import com.linkedin.cfg.impl.rp.app.ComponentResourcesLoader;
import com.linkedin.cfg.impl.rp.app.DefaultRequiredPropertyVisitor;
import com.linkedin.cfg.impl.rp.app.SpringConfigReader;
import com.linkedin.cfg.impl.rp.model.Application;
import com.linkedin.cfg.impl.rp.model.ApplicationType;
import com.linkedin.cfg.impl.rp.model.Component;
import com.linkedin.cfg.impl.rp.model.Definition;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.RequiredProperty;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;
import org.xeril.util.io.resource.URIResourceFactory;
import org.xeril.util.io.resource.UnsupportedURIException;
import org.xeril.util.io.resource.internal.PathUtils;

/**
 * A reader for reading WAR applications, either packaged or exploded.
 */
public class WarApplicationReader extends AbstractApplicationReader {
    private static final Log _log = Log.getLog(WarApplicationReader.class.getName());

    public WarApplicationReader(Resource location, Set<String> metaData, String projectName,
                                String version) throws ToolException {
        // Packaged-WAR form: with no config file and the exploded flag false, the web.xml inside
        // the archive is read.
        this(location, metaData, projectName, version, null, false);
    }

    public WarApplicationReader(Resource location, Set<String> metaData, String projectName,
                                String version, String appConfigFile, boolean isExplodedWar)
            throws ToolException {
        super(location, metaData, ApplicationType.WAR_APPLICATION);
        // A blank name such as "  " is rejected before any resource is touched.
        if (projectName == null || projectName.trim().length() == 0) {
            throw new IllegalArgumentException("Missing project name");
        }
        // The config file name is required only for exploded WARs; the packaged branch never reads
        // appConfigFile.
        if (isExplodedWar && (appConfigFile == null || appConfigFile.trim().length() == 0)) {
            throw new IllegalArgumentException("Application specific config file is not given for exploded WAR");
        }

        application = new Application(projectName, location.toURI().toString());
        application.setVersion(version);

        String uri;
        if (isExplodedWar) {
            // Exploded layout: the config file is appConfigFile inside WEB-INF under the location,
            // joined with PathUtils.addPaths.
            uri = PathUtils.addPaths(getLocation().toURI().toString(),
                    PathUtils.addPaths("WEB-INF/", appConfigFile));
        } else {
            // Jar URL syntax addresses an entry inside the archive: location file:/tmp/app.war
            // gives jar:file:/tmp/app.war!/WEB-INF/web.xml.
            uri = "jar:" + getLocation().toURI().toString() + "!/WEB-INF/web.xml";
        }
        _log.debug("uri-->" + uri);

        Resource appConfigResource;
        try {
            appConfigResource = URIResourceFactory.DEFAULT.createResource(URI.create(uri));
        } catch(UnsupportedURIException uue) {
            throw new ToolException(uue);
        }
        // Fails early with the computed URI, so a wrong appConfigFile or a non-WAR file is
        // reported before any scanning.
        if (!appConfigResource.exists()) {
            throw new ToolException("Application config file not found at '" + uri + "'");
        }

        // getPaths returns a mutable ArrayList, so the default path can be appended.
        List<String> componentPaths = obtainComponentPaths(appConfigResource);
        // Appended last, so default-cmpt defaults have the lowest precedence and its components
        // register only under ids not yet seen.
        componentPaths.add("/WEB-INF/components/default-cmpt");

        _log.debug("-------- begin get application defaults -------");
        // Declared final so the anonymous visitor below can capture it.
        final Map<String, AvailableProperty> defaults = new HashMap<String, AvailableProperty>();
        // Iterates paths in web.xml order, and the first AvailableProperty for a name wins across
        // all paths.
        for (String componentPath : componentPaths) {
            try {
                ComponentResourcesLoader loader = new ComponentResourcesLoader(
                        pathToResource(componentPath, isExplodedWar));
                for (Resource resource : loader.getPropertyResources()) {
                    ConfigPropertyReader reader =
                            ConfigPropertyReaderUtil.obtainConfigPropertyReader(resource);
                    for (ConfigProperty property : reader.load(resource)) {
                        if (property instanceof AvailableProperty &&
                                !defaults.containsKey(property.getName())) {
                            defaults.put(property.getName(), (AvailableProperty)property);
                        }
                    }
                }
            } catch(IOException ioe) {
                throw new ToolException(ioe);
            }
        }
        _log.debug("-------- get application defaults ---------");

        _log.debug("-------- begin component paths -------");
        // Runs only after every default is known, because addDefinition attaches defaults when it
        // creates a definition.
        for (String componentPath : componentPaths) {
            try {
                ComponentResourcesLoader loader = new ComponentResourcesLoader(
                        pathToResource(componentPath, isExplodedWar));
                for (Resource resource : loader.getSpringResources()) {
                    SpringConfigReader reader = new SpringConfigReader(resource, "");
                    // Every required property reported by the walk is added as a required
                    // definition with its declared type; the notUsed list is ignored.
                    reader.walk(new DefaultRequiredPropertyVisitor() {
                        @Override
                        public void visitRequired(String name, String type, List<RequiredProperty> notUsed) {
                            addDefinition(name, type, true, defaults);
                        }
                    });
                    try {
                        Resource parent = resource.createRelative("..");
                        List<Component> components = XmlUtils.obtainComponents(resource);
                        for (Component component : components) {
                            // The first component with a given id is kept, and later duplicates
                            // are skipped without examining their subcomponents.
                            if (!application.getComponents().containsKey(component.getId())) {
                                examineSubComponents(parent, component, "");
                                application.getComponents().put(component.getId(), component);
                            }
                        }
                    } catch (JDOMException je) {
                        throw new ToolException("Not a valid Spring resource " + resource.toURI(), je);
                    }
                }
            } catch (IOException ioe) {
                throw new ToolException(ioe);
            }
        }
        _log.debug("-------- end component paths ---------");
    }

    /**
     * Adds a definition for the given property unless it is metadata or already defined.
     * Variables referenced by a default value are added as optional definitions first.
     */
    public void addDefinition(String name, String type, boolean required,
                              Map<String, AvailableProperty> defaults) {
        // Metadata names and names already defined under Definition.generateKey are left
        // untouched.
        if (getMetaData().contains(name) ||
                application.getDefinitions().contains(Definition.generateKey(name))) {
            return;
        }

        AvailableProperty property = defaults.get(name);
        if (property != null) {
            // Variables referenced by the default are defined before the property and passed as
            // optional with the parent's type. If url's default references host and port and only
            // host has a default, host gets a definition and port does not.
            for (String var : property.getValue().getVariables()) {
                // A default that references its own name does not recurse into itself.
                if (!var.equals(name)) {
                    addDefinition(var, type, false, defaults);
                }
            }
            application.getDefinitions().add(new Definition(name, type, property.getValue()));
        } else if (required) {
            application.getDefinitions().add(new Definition(name, type));
        }
    }

    /**
     * Collects the comma separated values of every "components" context-param.
     */
    private static List<String> obtainComponentPaths(Resource resource) throws ToolException {
        // Starts as null so the finally block can tell whether the stream was opened.
        InputStream inputStream = null;
        try {
            inputStream = resource.getInputStream();
            SAXBuilder builder = XmlUtils.createSAXBuilderWithEmptyEntityResolver();
            Document document = builder.build(inputStream);
            Element root = document.getRootElement();
            // Only direct children of the root are scanned, matching context-param placement in
            // web.xml.
            List<Element> children = root.getChildren();
            StringBuilder sb = new StringBuilder();
            for (Element child : children) {
                // Element names are compared case-insensitively here and below.
                if ("context-param".equalsIgnoreCase(child.getName())) {
                    List<Element> params = child.getChildren();
                    String value = null;
                    boolean isComponent = false;
                    // Within one context-param, param-name "components" marks it, and the last
                    // param-value seen supplies the value.
                    for (Element param : params) {
                        if ("param-name".equalsIgnoreCase(param.getName()) &&
                                "components".equalsIgnoreCase(param.getValue())) {
                            isComponent = true;
                        }
                        if ("param-value".equalsIgnoreCase(param.getName())) {
                            value = param.getValue();
                        }
                    }
                    if (isComponent) {
                        // Values from several matching params are joined with commas: "a,b" and
                        // then "c" give "a,b,c".
                        sb.append(sb.length() > 0 ? "," + value : value);
                    }
                }
            }
            return getPaths(sb.toString());
        } catch (JDOMException e) {
            throw new ToolException(e);
        } catch (IOException e) {
            throw new ToolException(e);
        } finally {
            Utils.close(inputStream);
        }
    }

    /**
     * Splits on commas, trims, and drops blanks: " a, ,b " gives [a, b]. An empty string gives an
     * empty list, because its single empty piece is dropped.
     */
    private static List<String> getPaths(String pathStr) {
        List<String> paths = new ArrayList<String>();
        String[] splits = pathStr.split(",");
        for (String path : splits) {
            String trimmedPath = path.trim();
            if (trimmedPath.length() > 0) {
                paths.add(trimmedPath);
            }
        }
        return paths;
    }

    /**
     * Maps a component path to a resource. Exploded WARs join it to the location, and packaged
     * WARs append it after "!", so the path must start with "/" to name an archive entry, as the
     * default path does.
     */
    private Resource pathToResource(String componentPath, boolean isExplodedWar)
            throws ToolException {
        String path;
        if (isExplodedWar) {
            path = PathUtils.addPaths(getLocation().toURI().toString(), componentPath);
        } else {
            // entry inside the packaged WAR
            path = "jar:" + getLocation().toURI().toString() + "!" + componentPath;
        }
        try {
            return URIResourceFactory.DEFAULT.createResource(URI.create(path));
        } catch (UnsupportedURIException e) {
            // Names the attempted path in the message so a malformed component path can be traced.
            throw new ToolException("Unable to find resource at " + path, e);
        }
    }
}
