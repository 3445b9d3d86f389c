/*
 * Helpers shared by the tests: they write small input documents into a directory, wrap property
 * elements in a .src document, and turn property lists back into name-to-text maps for comparison.
 */
package com.linkedin.cfg;

import com.linkedin.cfg.impl.ap.CfgReader;
import com.linkedin.cfg.model.Property;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xeril.util.io.resource.FileResource;

/**
 * Writes the small input files of the tests and reads results back.
 */
public class TestFiles {
  /**
   * Creates any missing parent directories first, then writes the text as UTF-8, replacing an
   * existing file.
   */
  public static File write(File dir, String path, String text) throws IOException {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * A .src document holding the given property elements.
   */
  public static String src(String properties) {
    // The w prefix is bound to the wildcard namespace, so callers can pass w:wildcard elements
    // alongside plain property elements.
    return "<application xmlns='urn:com:linkedin:ns:configuration:source:1.0'"
        + " xmlns:w='urn:com:linkedin:ns:configuration:wildcard:1.0'><configuration-source>"
        + properties + "</configuration-source></application>";
  }

  /**
   * Name to value text of the properties.
   */
  public static Map<String, String> values(List<? extends Property> properties) {
    Map<String, String> result = new HashMap<String, String>();
    for (Property property : properties) {
      // String.valueOf turns a null value into the text "null"; a repeated name keeps the last
      // value.
      result.put(property.getName(), String.valueOf(property.getValue()));
    }
    return result;
  }

  public static Map<String, String> cfgValues(File cfg) throws IOException {
    return values(CfgReader.loadCfg(FileResource.create(cfg)));
  }

  private TestFiles() {
  }
}
