/*
 * Round-trips required properties through AppDefWriter and AppDefReader. It also checks that
 * UnsealedReader, reading a .cfg written from resolved properties, gives each property back
 * together with the properties that contributed to its value.
 */
package com.linkedin.cfg.impl.rp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.linkedin.cfg.impl.ap.CfgWriter;
import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.BracketedVariableStrategy;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.Resolvable;
import com.linkedin.cfg.model.ValueList;
import com.linkedin.cfg.model.ValueMappingRef;
import com.linkedin.cfg.model.ValueString;
import com.linkedin.cfg.model.VariableUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xeril.util.io.resource.FileResource;
import org.xeril.util.io.resource.Resource;

public class AppDefAndUnsealedReadTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void appDefWriterThenAppDefReader() throws Exception {
    Resource def = FileResource.create(tmp.newFile("app.def"));
    ValueList list = new ValueList(Arrays.<Object>asList("a", "b"));
    // The mapping reference pairs the unresolved map reference ${d} with the key k, and falls back
    // to the list as its default.
    ValueMappingRef mappingRef = new ValueMappingRef(new ValueString("${d}"), "k", list);
    // s carries the type web and the rest carry an empty type; app and 1.0 are passed along with
    // the definitions.
    AppDefWriter.saveAppDef(def, Arrays.asList(
        new RequiredProperty("s", "web", new ValueString("v"), def),
        new RequiredProperty("l", "", list, def),
        new RequiredProperty("m", "", mappingRef, def),
        new RequiredProperty("n", "", def)), "app", "1.0");

    Map<String, RequiredProperty> read = new HashMap<String, RequiredProperty>();
    for (RequiredProperty property : AppDefReader.loadAppDef(def)) {
      read.put(property.getName(), property);
    }
    assertEquals(new ValueString("v"), read.get("s").getValue());
    assertEquals("web", read.get("s").getType());
    assertEquals(list, read.get("l").getValue());
    assertEquals(mappingRef, read.get("m").getValue());
    assertEquals(list, ((ValueMappingRef) read.get("m").getValue()).getDefault());
    // n was defined without a value, so it reads back with a null one.
    assertNull(read.get("n").getValue());
  }

  @Test
  public void unsealedReaderKeepsTheContributorsOfAWrittenCfg() throws Exception {
    Resource cfg = FileResource.create(tmp.newFile("a.cfg"));
    List<AvailableProperty> seed = Arrays.asList(
        new AvailableProperty("url", new ValueString("http://${host}/"), cfg),
        new AvailableProperty("host", new ValueString("h1"), cfg));
    Set<RequiredProperty> required = Collections.singleton(new RequiredProperty("url", "", cfg));
    new CfgWriter("svc", "1.0").save(cfg, VariableUtils.resolve(required, Collections.<String>emptySet(), seed));

    List<RequiredProperty> read = UnsealedReader.loadCfg(cfg, BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY);
    assertEquals(1, read.size());
    assertEquals(new ValueString("http://h1/"), read.get(0).getValue());
    Set<String> contributors = new HashSet<String>();
    for (Resolvable contributor : read.get(0).getContributors()) {
      contributors.add(contributor.getName() + "=" + contributor.getValue());
    }
    // url's contributors are its own unresolved text and the host it named, even though host was
    // not written as a property of its own.
    assertEquals(new HashSet<String>(Arrays.asList("url=http://${host}/", "host=h1")), contributors);
  }
}
