/*
 * Checks how PropertyUtils merges two property lists, picks the properties an override affects,
 * and trims resolved properties to those that a given set feeds into.
 */
package com.linkedin.cfg.impl;

import static org.junit.Assert.assertEquals;

import com.linkedin.cfg.model.AvailableProperty;
import com.linkedin.cfg.model.Property;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.ResolvedProperty;
import com.linkedin.cfg.model.ValueString;
import com.linkedin.cfg.model.VariableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.xeril.util.io.resource.FileResource;
import org.xeril.util.io.resource.Resource;

public class PropertyUtilsTest {
  private static final Resource SOURCE = FileResource.create("test.src");

  private static AvailableProperty property(String name, String value) {
    return new AvailableProperty(name, new ValueString(value), SOURCE);
  }

  /**
   * Renders each property as name=value and sorts the strings, so the assertions ignore the order
   * the utilities return.
   */
  private static List<String> names(List<? extends Property> properties) {
    List<String> result = new ArrayList<String>();
    for (Property property : properties) {
      result.add(property.getName() + "=" + property.getValue());
    }
    Collections.sort(result);
    return result;
  }

  @Test
  public void mergeKeepsTheFirstListsValue() {
    // a is in both lists and the first list's 1 beats 2, while b and c each come from one list
    // only.
    List<Property> merged = PropertyUtils.merge(Arrays.asList(property("a", "1"), property("b", "1")),
        Arrays.asList(property("a", "2"), property("c", "2")));
    assertEquals(Arrays.asList("a=1", "b=1", "c=2"), names(merged));
  }

  @Test
  public void effectiveCascadesThroughDependants() {
    // Overriding a pulls in b, which names ${a}, and c, which names ${b}; d refers to nothing
    // overridden and drops out, and b and c keep their unresolved text.
    List<Property> effective = PropertyUtils.effective(
        Arrays.asList(property("a", "base"), property("b", "${a}"), property("c", "${b}/x"), property("d", "x")),
        Arrays.asList(property("a", "override")));
    assertEquals(Arrays.asList("a=override", "b=${a}", "c=${b}/x"), names(effective));
  }

  @Test
  public void trimKeepsWhatTheGivenPropertiesContributeTo() {
    Set<RequiredProperty> required = new HashSet<RequiredProperty>(Arrays.asList(
        new RequiredProperty("url", "", SOURCE), new RequiredProperty("port", "", SOURCE)));
    List<ResolvedProperty> resolved = VariableUtils.resolve(required, Collections.<String>emptySet(),
        Arrays.asList(property("url", "http://${host}/"), property("host", "h"), property("port", "80")));
    // url was built from host, so overriding host keeps url; port has no tie to host and is
    // trimmed away.
    assertEquals(Arrays.asList("url=http://h/"), names(PropertyUtils.trim(resolved, Arrays.asList(property("host", "h2")))));
  }
}
