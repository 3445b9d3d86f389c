/*
 * Round-trips property lists through the writers and readers of the compiled .cfg and .src
 * formats, and checks that the values read back equal those written.
 */
package com.linkedin.cfg.impl.ap;

import static org.junit.Assert.assertEquals;

import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.ConfigProperty;
import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.Value;
import com.linkedin.cfg.model.ValueBean;
import com.linkedin.cfg.model.ValueFactoryBean;
import com.linkedin.cfg.model.ValueList;
import com.linkedin.cfg.model.ValueMap;
import com.linkedin.cfg.model.ValueNull;
import com.linkedin.cfg.model.ValueProps;
import com.linkedin.cfg.model.ValueRuntimeResolvable;
import com.linkedin.cfg.model.ValueSet;
import com.linkedin.cfg.model.ValueString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xeril.util.io.resource.FileResource;
import org.xeril.util.io.resource.Resource;

public class WriteReadTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Maps each property's name to its value, and a repeated name keeps the last one.
   */
  private static Map<String, Value> byName(List<ConfigProperty> properties) {
    Map<String, Value> result = new HashMap<String, Value>();
    for (ConfigProperty property : properties) {
      result.put(property.getName(), property.getValue());
    }
    return result;
  }

  @Test
  public void cfgWriterThenCfgReader() throws Exception {
    Resource cfg = FileResource.create(tmp.newFile("a.cfg"));
    Map<String, Object> map = new HashMap<String, Object>();
    // The map value holds a list, so nested collections are covered by the round trip.
    map.put("k", new ArrayList<Object>(Arrays.asList("x", "y")));
    List<Property> written = Arrays.<Property>asList(
        new AvailableProperty("s", new ValueString("v"), cfg),
        new AvailableProperty("l", new ValueList(Arrays.<Object>asList("a", "b")), cfg),
        new AvailableProperty("m", new ValueMap(map), cfg),
        new AvailableProperty("n", ValueNull.NULL, cfg),
        new AvailableProperty("r", ValueRuntimeResolvable.INSTANCE, cfg));
    // Writes the five properties with a CfgWriter constructed with svc and 1.0, then reads the
    // same resource back.
    new CfgWriter("svc", "1.0").save(cfg, written);

    Map<String, Value> read = byName(CfgReader.loadCfg(cfg));
    // Four of the five come back, since the runtime-resolvable r is written but returns no entry,
    // so only the first four values are compared.
    assertEquals(4, read.size());
    for (Property property : written.subList(0, 4)) {
      assertEquals(property.getValue(), read.get(property.getName()));
    }
  }

  @Test
  public void srcWriterThenSrcReader() throws Exception {
    Resource src = FileResource.create(tmp.newFile("a.src"));
    ValueProps props = new ValueProps();
    props.getConfiguration().setProperty("k", "v");
    ValueBean bean = new ValueBean("Pool");
    bean.getProperties().put("size", "${size}");
    // Covers the set, props, bean and factory-bean values, which the .cfg round trip leaves out.
    new SrcWriter().save(src, Arrays.<Property>asList(
        new AvailableProperty("set", new ValueSet(new HashSet<String>(Arrays.asList("a", "b"))), src),
        new AvailableProperty("props", props, src),
        new AvailableProperty("bean", bean, src),
        new AvailableProperty("factory", new ValueFactoryBean("java.lang.Integer", "valueOf", Arrays.asList("7")), src)));

    Map<String, Value> read = byName(SrcReader.loadSource(src));
    assertEquals(new HashSet<String>(Arrays.asList("a", "b")), read.get("set").getConfiguration());
    assertEquals(props, read.get("props"));
    assertEquals("Pool", ((ValueBean) read.get("bean")).getClazz());
    // The bean's class name and its property map, including the unresolved ${size}, come back
    // unchanged.
    assertEquals(Collections.singletonMap("size", "${size}"), ((ValueBean) read.get("bean")).getProperties());
    // A factory bean prints as class, method and arguments, here java.lang.Integer.valueOf(7).
    assertEquals("java.lang.Integer.valueOf(7)", read.get("factory").toString());
  }
}
