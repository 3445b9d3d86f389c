/*
 * Drives NestedApplicationVisitor by hand, in the order a reader would, and checks what reaches
 * the AppDefVisitor it wraps. Callbacks are passed through, and sibling sub-components nest under
 * their shared parent. Component definitions are renamed with #-joined component ids, with wires
 * and hierarchical names applied.
 */
package com.linkedin.cfg.impl.rp.app;

import static org.junit.Assert.assertEquals;

import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.ValueMappingRef;
import com.linkedin.cfg.model.ValueString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.xeril.util.io.resource.FileResource;

public class NestedApplicationVisitorTest {
  /**
   * Logs each component it visits under the path of its parents.
   */
  private static class PathVisitor extends DefaultComponentVisitor {
    private final List<String> log;
    private final String parent;
    /**
     * Set by visit and read by visitSubComponent, so a child can be requested only after its
     * parent's visit call.
     */
    private String path;

    PathVisitor(List<String> log, String parent) {
      this.log = log;
      this.parent = parent;
    }

    @Override
    public void visit(String id, String location) {
      path = parent + id;
      log.add(path);
    }

    @Override
    public ComponentVisitor visitSubComponent() {
      // The child's prefix is this component's path plus a slash, so b under a logs as a/b.
      return new PathVisitor(log, path + "/");
    }
  }

  @Test
  public void callbacksReachTheDelegateAndSiblingsShareTheirParent() {
    final List<String> log = new ArrayList<String>();
    // The anonymous AppDefVisitor logs configurable callbacks and hands out a PathVisitor for each
    // top-level component.
    NestedApplicationVisitor visitor = new NestedApplicationVisitor(new AppDefVisitor(FileResource.create("app")) {
      @Override
      public ConfigurableVisitor visitConfigurable() {
        return new DefaultConfigurableVisitor() {
          @Override
          public void visit() {
            log.add("configurable");
          }

          @Override
          public void visitEnd() {
            log.add("configurable end");
          }
        };
      }

      @Override
      public ComponentVisitor visitComponent() {
        return new PathVisitor(log, "");
      }
    }, Collections.<String>emptySet());
    ConfigurableVisitor top = visitor.visitConfigurable();
    top.visit();
    top.visitEnd();
    ComponentVisitor component = visitor.visitComponent();
    component.visit("a", "/a");
    // b and c are both requested from a's visitor, so each logs under a rather than c under b.
    for (String id : new String[] {"b", "c"}) {
      ComponentVisitor sub = component.visitSubComponent();
      sub.visit(id, "/a/" + id);
      sub.visitEnd();
    }
    component.visitEnd();
    assertEquals(Arrays.asList("configurable", "configurable end", "a", "a/b", "a/c"), log);
  }

  @Test
  public void qualifiesNamesWiresAndHierarchicalNames() {
    AppDefVisitor collector = new AppDefVisitor(FileResource.create("app"));
    // com.linkedin.component.hierarchicalName is passed as the one metadata name.
    NestedApplicationVisitor visitor = new NestedApplicationVisitor(collector,
        Collections.singleton("com.linkedin.component.hierarchicalName"));
    visitor.visit("app", "1.0");
    ConfigurableVisitor top = visitor.visitConfigurable();
    top.visit();
    // Definitions outside any component keep their names and values, so env stays ${region}.
    top.visitDefinition("env", "", new ValueString("${region}"));
    top.visitEnd();

    ComponentVisitor component = visitor.visitComponent();
    component.visit("a", "/a");
    // A wire overrides the component's own definition of the same name, so a#port ends up as
    // ${base.port} instead of 80.
    component.visitWire("port", "${base.port}");
    component.visitWire("cache", "${shared.cache}");
    component.visitDefinition("port", "/a", new ValueString("80"));
    // Variables in a component's values are qualified as well, so ${host} becomes ${a#host}.
    component.visitDefinition("url", "/a", new ValueString("http://${host}:${port}"));
    // For a mapping reference, the map reference is qualified, the key is kept, and the default is
    // replaced by the cache wire's ${shared.cache}.
    component.visitDefinition("cache", "/a", new ValueMappingRef(new ValueString("${__descriptors__}"), "cache", new ValueString("c")));
    ComponentVisitor sub = component.visitSubComponent();
    sub.visit("b", "/a/b");
    // Inside b, the wire's hierarchical-name variable yields a, the parent's name, while b's own
    // definition below yields b-a.
    sub.visitWire("label", "${com.linkedin.component.hierarchicalName}");
    sub.visitDefinition("label", "/a/b", new ValueString("unwired"));
    sub.visitDefinition("name", "/a/b", new ValueString("${com.linkedin.component.hierarchicalName}-pool"));
    sub.visitEnd();
    component.visitEnd();
    visitor.visitEnd();

    Map<String, String> defined = new HashMap<String, String>();
    for (RequiredProperty property : collector.getList()) {
      defined.put(property.getName(), String.valueOf(property.getValue()));
    }
    assertEquals("${region}", defined.get("env"));
    assertEquals("${base.port}", defined.get("a#port"));
    assertEquals("http://${a#host}:${a#port}", defined.get("a#url"));
    assertEquals("a", defined.get("a#b#label"));
    assertEquals("b-a-pool", defined.get("a#b#name"));
    // The six names are env, a#port, a#url, a#cache, a#b#label and a#b#name.
    assertEquals(6, defined.size());

    ValueMappingRef cache = (ValueMappingRef) collector.getList().stream()
        .filter(p -> p.getName().equals("a#cache")).findFirst().get().getValue();
    assertEquals("${a#__descriptors__}", cache.getMapRef().toString());
    assertEquals("cache", cache.getKey());
    assertEquals(new ValueString("${shared.cache}"), cache.getDefault());
  }
}
