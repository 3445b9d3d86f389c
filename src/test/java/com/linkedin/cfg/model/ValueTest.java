/*
 * Checks that Value types build real objects through constructValue with a given class loader, and
 * that BracketedVariableStrategy finds and replaces variables with the default or custom
 * delimiters.
 */
package com.linkedin.cfg.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ValueTest {
  private final ClassLoader loader = getClass().getClassLoader();

  /**
   * A bean with a setter for each property, built directly from the ValueBean's properties.
   */
  public static class Pool {
    private String name;
    private List<String> hosts;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public List<String> getHosts() {
      return hosts;
    }

    public void setHosts(List<String> hosts) {
      this.hosts = hosts;
    }
  }

  /**
   * Has no setters, and its only constructor takes a Config, so a ValueBean of it must be built
   * through that nested class.
   */
  public static class Configured {
    private final String name;

    public Configured(Config config) {
      name = config.getName();
    }

    public static class Config {
      private String name;

      public String getName() {
        return name;
      }

      public void setName(String name) {
        this.name = name;
      }
    }
  }

  @Test
  public void beanIsBuiltWithItsPropertiesOrThroughItsConfig() throws Exception {
    ValueBean bean = new ValueBean(Pool.class.getName());
    bean.getProperties().put("name", "main");
    bean.getProperties().put("hosts", Arrays.asList("a", "b"));
    Pool pool = (Pool) bean.constructValue(loader);
    assertEquals("main", pool.getName());
    assertEquals(Arrays.asList("a", "b"), pool.getHosts());

    ValueBean configured = new ValueBean(Configured.class.getName());
    configured.getProperties().put("name", "c");
    // The name property lands in a Config, which is then passed to Configured's constructor.
    assertEquals("c", ((Configured) configured.constructValue(loader)).name);

    ValueBean nested = new ValueBean(Pool.class.getName());
    // A property may itself be a factory reference: concat is called with ! on the bean named
    // greeting from the map passed in, giving hi!.
    nested.getProperties().put("name", new ValueFactoryBeanReference("greeting", "concat", Arrays.asList("!")));
    assertEquals("hi!", ((Pool) nested.constructValue(loader, Collections.<String, Object>singletonMap("greeting", "hi"))).getName());
  }

  @Test
  public void factoryBeansCallTheirMethod() throws Exception {
    // valueOf is called with the text 42 and returns the Integer 42.
    assertEquals(42, new ValueFactoryBean("java.lang.Integer", "valueOf", Arrays.asList("42")).constructValue(loader));
    ValueFactoryBeanReference reference = new ValueFactoryBeanReference("greeting", "concat", Arrays.asList("!"));
    assertEquals("hi!", reference.constructValue(loader, Collections.<String, Object>singletonMap("greeting", "hi")));
    try {
      // Without a map of named beans, the reference has nothing to call on and fails with
      // IllegalArgumentException.
      reference.constructValue(loader);
      fail("built without its bean");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void collectionsConstructTheirElements() throws Exception {
    ValueFactoryBean one = new ValueFactoryBean("java.lang.Integer", "valueOf", Arrays.asList("1"));
    // Elements are constructed too, so the factory bean in the list becomes the Integer 1.
    assertEquals(Arrays.asList("a", 1), new ValueList(Arrays.<Object>asList("a", one)).constructValue(loader));
    assertEquals(Collections.singletonMap("k", Arrays.asList(1)),
        new ValueMap(Collections.<String, Object>singletonMap("k", Arrays.<Object>asList(one))).constructValue(loader));
    assertEquals(Collections.singleton("a"), new ValueSet(new HashSet<String>(Arrays.asList("a"))).constructValue(loader));
    ValueProps props = new ValueProps();
    props.getConfiguration().setProperty("k", "v");
    assertEquals(props.getConfiguration(), props.constructValue(loader));
  }

  @Test
  public void bracketedReplaceKeepsTheTypeOfAWholeVariable() {
    BracketedVariableStrategy spring = BracketedVariableStrategy.SPRING_PROPERTY_STRATEGY;
    List<String> list = Arrays.asList("a");
    // A value that is a whole variable is replaced by the object itself, so the same list comes
    // back rather than its text.
    assertSame(list, spring.replace("${a}", "a", list));
    // Inside longer text, the value is spliced in as a string and other variables stay as written.
    assertEquals("x1y${b}", spring.replace("x${a}y${b}", "a", "1"));

    BracketedVariableStrategy topology = new BracketedVariableStrategy("$(", ")");
    // With $( and ) as delimiters, only a and b are found, and ${c} is plain text.
    assertEquals(new HashSet<String>(Arrays.asList("a", "b")), topology.obtainVariables("h=$(a):$(b) ${c}"));
    // Replacing in a map works on its values.
    Map<String, Object> replaced = topology.replace(Collections.<String, Object>singletonMap("k", "h=$(a)"), "a", "1");
    assertEquals(Collections.singletonMap("k", "h=1"), replaced);
  }
}
