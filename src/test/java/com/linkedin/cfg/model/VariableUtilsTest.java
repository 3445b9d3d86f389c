/*
 * Checks how VariableUtils.resolve builds resolved properties from seed lists. Earlier seeds win,
 * variables expand across seeds, and wildcards match on name and type. Metadata names stay
 * unexpanded, any unresolvable property empties the whole result, and mapping references over
 * instance descriptors become runtime values.
 */
package com.linkedin.cfg.model;

import static com.linkedin.cfg.TestFiles.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Test;
import org.xeril.util.io.resource.FileResource;
import org.xeril.util.io.resource.Resource;

public class VariableUtilsTest {
  private static final Resource SOURCE = FileResource.create("test.src");
  private static final Set<String> NO_METADATA = Collections.emptySet();

  /**
   * Reads the arguments as name, value pairs, and integer division drops a trailing odd name.
   */
  private static List<ConfigProperty> seed(String... nameValues) {
    ConfigProperty[] result = new ConfigProperty[nameValues.length / 2];
    for (int i = 0; i < result.length; i++) {
      result[i] = new AvailableProperty(nameValues[2 * i], new ValueString(nameValues[2 * i + 1]), SOURCE);
    }
    return Arrays.asList(result);
  }

  private static Set<RequiredProperty> required(String... names) {
    Set<RequiredProperty> result = new HashSet<RequiredProperty>();
    for (String name : names) {
      result.add(new RequiredProperty(name, "", SOURCE));
    }
    return result;
  }

  @Test
  public void earlierSeedsWinAndVariablesResolveAcrossSeeds() {
    // a is found in the first seed, so second is ignored; url from the second seed expands to
    // first/2 using a and b from the third, and b, not required, stays out.
    List<ResolvedProperty> resolved = VariableUtils.resolve(required("a", "url"), NO_METADATA,
        seed("a", "first"), seed("a", "second", "url", "${a}/${b}"), seed("b", "2"));
    Map<String, String> expected = new HashMap<String, String>();
    expected.put("a", "first");
    expected.put("url", "first/2");
    assertEquals(expected, values(resolved));
  }

  @Test
  public void wildcardMatchesOnNameAndType() {
    Set<RequiredProperty> required = new HashSet<RequiredProperty>(Arrays.asList(
        new RequiredProperty("timeout.read", "web", SOURCE),
        new RequiredProperty("timeout.write", "db", new ValueString("9"), SOURCE)));
    List<ConfigProperty> wildcard = Arrays.<ConfigProperty>asList(
        new WildcardProperty(Pattern.compile("^timeout"), Pattern.compile("^web$"), new ValueString("5"), SOURCE));
    // timeout.read has type web and takes the wildcard's 5, while timeout.write has type db,
    // misses it and keeps its own 9.
    Map<String, String> resolved = values(VariableUtils.resolve(required, NO_METADATA, wildcard));
    assertEquals("5", resolved.get("timeout.read"));
    assertEquals("9", resolved.get("timeout.write"));
  }

  @Test
  public void metadataIsLeftAloneAndSelfReferenceSkipped() {
    // app.root is metadata, so ${app.root}/x is kept; a=${a}-x names itself and is skipped in
    // favour of the next seed's 1.
    Map<String, String> resolved = values(VariableUtils.resolve(required("path", "a"), Collections.singleton("app.root"),
        seed("path", "${app.root}/x", "a", "${a}-x"), seed("a", "1")));
    assertEquals("${app.root}/x", resolved.get("path"));
    assertEquals("1", resolved.get("a"));
  }

  /**
   * The timeout turns an endless resolution loop on the cyclic inputs into a failure.
   */
  @Test(timeout = 5000)
  public void unresolvedVariableGivesAnEmptyResult() {
    // An unknown variable, a required name no seed supplies, and a cycle between a and b each
    // leave nothing at all.
    assertTrue(VariableUtils.resolve(required("url"), NO_METADATA, seed("url", "${missing}/x")).isEmpty());
    assertTrue(VariableUtils.resolve(required("url"), NO_METADATA, seed("other", "1")).isEmpty());
    assertTrue(VariableUtils.resolve(required("a"), NO_METADATA, seed("a", "${b}", "b", "${a}")).isEmpty());
    Set<RequiredProperty> selfReferring = Collections.singleton(new RequiredProperty("x", "", new ValueString("$(x)"), SOURCE));
    // This overload takes the strategy and the metadata set with no seeds, and x's own value $(x)
    // names itself, which also gives an empty result.
    assertTrue(VariableUtils.resolve(selfReferring, new BracketedVariableStrategy("$(", ")"), NO_METADATA).isEmpty());
  }

  @Test
  public void mappingRefOverInstanceDescriptorsIsResolvedAtRuntime() {
    ValueInstanceDescriptors descriptors = new ValueInstanceDescriptors();
    descriptors.getInstances().add(Collections.singletonMap("k", "v"));
    Set<RequiredProperty> required = new HashSet<RequiredProperty>(Arrays.asList(
        new RequiredProperty("known", "", new ValueMappingRef(new ValueString("${desc}"), "k", null), SOURCE),
        new RequiredProperty("other", "", new ValueMappingRef(new ValueString("${desc}"), "x", new ValueString("d")), SOURCE)));
    List<ConfigProperty> seed = Arrays.<ConfigProperty>asList(new AvailableProperty("desc", descriptors, SOURCE));

    Map<String, Value> resolved = new HashMap<String, Value>();
    for (ResolvedProperty property : VariableUtils.resolve(required, NO_METADATA, seed)) {
      resolved.put(property.getName(), property.getValue());
    }
    // The map reference resolves to instance descriptors, so known, whose key k appears there,
    // becomes the shared runtime-resolvable value.
    assertSame(ValueRuntimeResolvable.INSTANCE, resolved.get("known"));
    // other's key x is not in the descriptors, so it takes its default d.
    assertEquals(new ValueString("d"), resolved.get("other"));
  }
}
