package com.linkedin.cfg.impl.rp;

import com.linkedin.cfg.impl.ToolException;
import com.linkedin.cfg.impl.rp.app.ApplicationWalker;

import java.io.FileNotFoundException;
import java.util.Set;

import org.xeril.util.io.resource.Resource;
import org.xeril.util.io.resource.ResourceManager;

/**
 * Factory for creating ApplicationWalker instances
 */
public class ApplicationWalkerFactory {

    /**
     * Create an ApplicationWalker instance
     *
     * @param resourceManager the ResourceManager instance used in creating
     * resources.
     * @param location the location of the application. It can be the location of
     * a folder or a war file.
     * @param appConfigFile the application business configuration file.
     * @param metaData a set of names that represent metadata about the application.
     * @param projectName the project name.
     * @param version the version number.
     * @return an ApplicationWalker instance
     *
     * @throws FileNotFoundException if the location of the application can not be found.
     * @throws ToolException if errors occurred
     */
    public static ApplicationWalker create(ResourceManager resourceManager, String location,
                                           String appConfigFile, Set<String> metaData,
                                           String projectName, String version) throws Exception {
        // A null location is reported like a missing application, so callers handle both cases the
        // same way.
        if (location == null) {
            throw new FileNotFoundException("Application is null.");
        }
        Resource resource = resourceManager.getResource(location);
        if (!resource.exists()) {
            throw new FileNotFoundException("Application at location '" +
                    location + "' not found.");
        }
        // A directory is inspected further to tell an exploded WAR from a command line
        // application; anything else is treated as a packaged WAR.
        if (resource.isDirectory()) {
            return getApplication(resourceManager, resource, metaData, projectName, version,
                    appConfigFile);
        } else {
            return new WarApplicationReader(resource, metaData, projectName, version);
        }
    }

    /**
     * A directory counts as an exploded WAR only when it has a WEB-INF folder.
     */
    private static ApplicationWalker getApplication(ResourceManager resourceManager,
                                                    Resource resource, Set<String> metaData,
                                                    String projectName, String version,
                                                    String appConfigFile) throws ToolException
    {
        String uri = resource.toURI().toString();
        // Adds a separator only when the URI lacks a trailing slash, so "file:/app/" and
        // "file:/app" both become ".../app/WEB-INF/".
        String webInfUri = uri.endsWith("/") ? "WEB-INF/" : "/WEB-INF/";
        uri += webInfUri;
        Resource path = resourceManager.getResource(uri);
        if (!path.exists()) {
            return new CmdLineApplicationReader(resource, metaData, projectName, version);
        } else {
            // Exploded WARs need appConfigFile; WarApplicationReader rejects a blank one.
            return new WarApplicationReader(resource, metaData, projectName, version, appConfigFile,
                    true);
        }
    }
}
