/*
 * Checks that ConfigPropertyReaderUtil picks a reader from a resource's file ending, and that each
 * reader turns its format into ConfigProperty objects. Compiled .cfg, .properties, .fabric, .src
 * and .springconfig documents are written to a temporary folder and read back. Unknown endings and
 * missing files are exercised too.
 */
package com.linkedin.cfg.impl.ap;

import static com.linkedin.cfg.TestFiles.src;
import static com.linkedin.cfg.TestFiles.values;
import static com.linkedin.cfg.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.ValueInstanceDescriptors;
import com.linkedin.cfg.model.ValueList;
import com.linkedin.cfg.model.ValueMap;
import com.linkedin.cfg.model.ValueProps;
import com.linkedin.cfg.model.WildcardProperty;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xeril.util.io.resource.FileResource;
import org.xeril.util.io.resource.Resource;

public class ReadersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the text under the given name, asks for the reader that the ending selects, asserts its
   * class and returns what it loads.
   */
  private List<ConfigProperty> read(String name, String text, Class<?> readerClass) throws Exception {
    Resource resource = FileResource.create(write(tmp.getRoot(), name, text));
    ConfigPropertyReader reader = ConfigPropertyReaderUtil.obtainConfigPropertyReader(resource);
    assertEquals(readerClass, reader.getClass());
    return reader.load(resource);
  }

  @Test
  public void eachEndingIsReadByItsReader() throws Exception {
    // Only a comes back, because the runtime-property element r yields no entry in the result.
    assertEquals(Collections.singletonMap("a", "1"), values(read("x.cfg",
        "<application xmlns='urn:com:linkedin:ns:configuration:compiled:1.0'><configuration-compilation>"
        + "<property name='a' value='1'/><runtime-property name='r'/></configuration-compilation></application>",
        CfgReader.class)));
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("a", "1");
    properties.put("b", "${a}/2");
    // The .properties reader leaves ${a}/2 as written, so variables are not resolved while
    // reading.
    assertEquals(properties, values(read("x.properties", "a=1\nb=${a}/2\n", PropertyFileReader.class)));

    List<ConfigProperty> fabric = read("x.fabric", "<fabric xmlns='urn:com:linkedin:ns:configuration:fabric:1.0'"
        + " xmlns:w='urn:com:linkedin:ns:configuration:wildcard:1.0'><properties><w:wildcard name='^timeout' type='web' value='5'/>"
        + "<property name='hosts'><list><value>h1</value></list></property></properties></fabric>", FabricReader.class);
    // The plain hosts property is returned ahead of the wildcard, even though the wildcard comes
    // first in the document.
    assertEquals("hosts", fabric.get(0).getName());
    assertEquals(Arrays.asList("h1"), ((ValueList) fabric.get(0).getValue()).getConfiguration());
    WildcardProperty wildcard = (WildcardProperty) fabric.get(1);
    assertEquals("5", wildcard.getValue().toString());
    // The wildcard's name pattern ^timeout matches timeout.read, and its type web must match as
    // well, so the request of type db fails.
    assertTrue(wildcard.match(new RequiredProperty("timeout.read", "web", wildcard.getSource())));
    assertFalse(wildcard.match(new RequiredProperty("timeout.read", "db", wildcard.getSource())));

    List<ConfigProperty> source = read("x.src", src("<property name='a' value='1'/><w:wildcard value='any'/>"), SrcReader.class);
    assertEquals("a", source.get(0).getName());
    // A wildcard with neither a name nor a type pattern matches any name and type, here b of type
    // c.
    assertTrue(((WildcardProperty) source.get(1)).match(new RequiredProperty("b", "c", wildcard.getSource())));

    Map<String, ConfigProperty> spring = new HashMap<String, ConfigProperty>();
    // Each entry of the bean's constructor-arg map becomes a property named by its key, with a
    // value type that follows the entry's element: value, list, map or props.
    for (ConfigProperty property : read("x.springconfig", "<beans><bean class='C'><constructor-arg><map>"
        + "<entry key='s' value='v'/><entry key='l'><list><value>a</value><value>${b}</value></list></entry>"
        + "<entry key='m'><map><entry key='k' value='1'/></map></entry>"
        + "<entry key='p'><props><prop key='k'>v</prop></props></entry></map></constructor-arg></bean></beans>",
        SpringConfigReader.class)) {
      spring.put(property.getName(), property);
    }
    assertEquals("v", spring.get("s").getValue().toString());
    assertEquals(Arrays.asList("a", "${b}"), ((ValueList) spring.get("l").getValue()).getConfiguration());
    assertEquals(Collections.singletonMap("k", "1"), ((ValueMap) spring.get("m").getValue()).getConfiguration());
    assertEquals("v", ((ValueProps) spring.get("p").getValue()).getConfiguration().getProperty("k"));
  }

  @Test
  public void memcacheEntryTakesOnlyAnEmptyComponentsDescriptor() throws Exception {
    // Wraps a ComponentsDescriptor bean in the memcache.servers entry, and only the components
    // list differs between the two documents.
    String head = "<beans><bean class='C'><constructor-arg><map><entry key='memcache.servers'>"
        + "<bean class='com.linkedin.spring.util.ComponentsDescriptor'><property name='components'>";
    String tail = "</property></bean></entry></map></constructor-arg></bean></beans>";
    List<ConfigProperty> empty = read("empty.springconfig",
        head + "<bean class='java.util.Collections' factory-method='emptyList'/>" + tail, SpringConfigReader.class);
    // An emptyList factory call reads as a ValueInstanceDescriptors with no instances.
    assertTrue(((ValueInstanceDescriptors) empty.get(0).getValue()).getInstances().isEmpty());
    try {
      // A literal list of components is refused with IllegalArgumentException instead of being
      // read.
      read("full.springconfig", head + "<list><value>cache1</value></list>" + tail, SpringConfigReader.class);
      fail("a components descriptor holding components was read as empty");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void unknownEndingReadsNothingAndMissingFileIsRefused() throws Exception {
    Resource text = FileResource.create(write(tmp.getRoot(), "x.txt", "a=1"));
    // An unrecognised .txt ending still gets a reader, and that reader loads an empty list.
    assertTrue(ConfigPropertyReaderUtil.obtainConfigPropertyReader(text).load(text).isEmpty());
    try {
      // A missing file is refused when the reader is chosen, before any load takes place.
      ConfigPropertyReaderUtil.obtainConfigPropertyReader(FileResource.create(new File(tmp.getRoot(), "none.cfg")));
      fail("a missing file was accepted");
    } catch (IllegalArgumentException expected) {
    }
  }
}
