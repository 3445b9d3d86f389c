/*
 * Builds an Application model for a command line application directory by scanning its components
 * folder twice. The first pass collects AvailableProperty defaults from property resources, and
 * the first value seen for a name wins. The second pass reads Spring resources. Each required
 * property name that is neither metadata nor already defined becomes a Definition, carrying the
 * collected default when there is one. The components declared in each Spring resource are then
 * examined for subcomponents and registered by id. All the work happens in the constructor, and IO
 * and parse failures surface as ToolException.
 */
package com.linkedin.cfg.impl.rp;

import com.linkedin.cfg.impl.ToolException;
import com.linkedin.cfg.impl.XmlUtils;
import com.linkedin.cfg.impl.ap.ConfigPropertyReader;
import com.linkedin.cfg.impl.ap.ConfigPropertyReaderUtil;
import com.linkedin.cfg.impl.rp.app.AbstractApplicationReader;
import com.linkedin.cfg.impl.rp.app.ComponentResourcesLoader;
import com.linkedin.cfg.impl.rp.model.Application;
import com.linkedin.cfg.impl.rp.model.ApplicationType;
import com.linkedin.cfg.impl.rp.model.Component;
import com.linkedin.cfg.impl.rp.model.Definition;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.RequiredProperty;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.JDOMException;
import org.xeril.log.Log;
import org.xeril.util.io.resource.Resource;
import org.xeril.util.io.resource.URIResourceFactory;
import org.xeril.util.io.resource.UnsupportedURIException;

/**
 * A reader for reading command line applications.
 */
public class CmdLineApplicationReader extends AbstractApplicationReader {
    private static final Log _log = Log.getLog(CmdLineApplicationReader.class.getName());

    /**
     * Creates a new <CODE>CmdLineApplicationReader</CODE> instance.
     *
     * @param location the location that points to the command line application.
     * @param metaData the metadata used to identify a component.
     * @param projectName the project name.
     * @param version the version number.
     * @throws com.linkedin.cfg.impl.ToolException if error occurred.
     */
    public CmdLineApplicationReader(Resource location, Set<String> metaData, String projectName,
                                    String version) throws ToolException {
        // The superclass keeps the location and metadata that getLocation() and getMetaData()
        // return later.
        super(location, metaData, ApplicationType.CMDLINE_APPLICATION);
        application = new Application(projectName, location.toURI().toString());
        application.setVersion(version);
        // Component resources are looked up under a components folder directly inside the
        // application location.
        String uri = location.toURI().toString() + "/components";
        Resource path;
        try {
            // An unsupported URI scheme is converted to ToolException so the constructor exposes a
            // single checked exception type.
            path = URIResourceFactory.DEFAULT.createResource(URI.create(uri));
        } catch(UnsupportedURIException uue) {
            throw new ToolException(uue);
        }

        _log.debug("-------- begin get application defaults -------");
        // Keyed by property name and filled first-come: if two property files both define db.url,
        // the one returned first by getPropertyResources supplies the default.
        Map<String, AvailableProperty> defaults = new HashMap<String, AvailableProperty>();
        try {
            ComponentResourcesLoader loader = new ComponentResourcesLoader(path);
            for (Resource resource : loader.getPropertyResources()) {
                // The reader is chosen per resource by ConfigPropertyReaderUtil, so mixed property
                // file formats in the folder are each handled by their own reader.
                ConfigPropertyReader reader =
                        ConfigPropertyReaderUtil.obtainConfigPropertyReader(resource);
                Iterator<ConfigProperty> iterator = reader.load(resource).iterator();
                while (iterator.hasNext()) {
                    Property property = iterator.next();
                    // Only AvailableProperty entries carry usable defaults; other ConfigProperty
                    // kinds are ignored.
                    if (property instanceof AvailableProperty &&
                            !defaults.containsKey(property.getName())) {
                        defaults.put(property.getName(), (AvailableProperty)property);
                    }
                }
            }
        } catch(IOException ioe) {
            throw new ToolException(ioe);
        }
        _log.debug("-------- get application defaults ---------");

        _log.debug("-------- begin finding components -------");
        try {
            // A fresh loader over the same path; defaults must be complete before this pass
            // because each Definition takes its value at creation time.
            ComponentResourcesLoader loader = new ComponentResourcesLoader(path);
            for (Resource resource : loader.getSpringResources()) {
                Map<String, List<RequiredProperty>> required = XmlUtils.obtainRequiredProperties(
                        resource, "");
                for (Map.Entry<String, List<RequiredProperty>> entry : required.entrySet()) {
                    String name = entry.getKey();

                    // Metadata names are excluded, and the key check makes the first Spring
                    // resource that references a name define it, so later references add no
                    // duplicate.
                    if (getMetaData().contains(name) ||
                            application.getDefinitions().contains(Definition.generateKey(name)))
                    {
                        continue;
                    }

                    AvailableProperty property = defaults.get(name);
                    if(property != null) {
                        // The type is left empty in both branches; only the presence of a
                        // collected default decides whether the definition gets a value.
                        application.getDefinitions().add(new Definition(name, "", property.getValue()));
                    } else {
                        application.getDefinitions().add(new Definition(name, ""));
                    }
                }
                try {
                    // The Spring resource's parent directory is the base handed to
                    // examineSubComponents for every component in that resource.
                    Resource parent = resource.createRelative("..");
                    List<Component> components = XmlUtils.obtainComponents(resource);
                    for (Component component : components) {
                        examineSubComponents(parent, component, "");
                        // Components are stored by id, so a later component with the same id
                        // replaces an earlier one.
                        application.getComponents().put(component.getId(), component);
                    }
                } catch (JDOMException je) {
                    // JDOM failures name the offending resource URI to locate the bad Spring file.
                    throw new ToolException("Not a valid Spring resource " + resource.toURI(), je);
                }
            }
        } catch (IOException ioe) {
            throw new ToolException(ioe);
        }
        _log.debug("-------- end finding components ---------");
    }
}
