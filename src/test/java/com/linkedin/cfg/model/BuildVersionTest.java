/*
 * Checks that BuildVersion parses and prints the major.minor.patch-RCn.build form, orders versions
 * numerically, and refuses other forms.
 */
package com.linkedin.cfg.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class BuildVersionTest {
  @Test
  public void parsesPrintsAndOrdersNumerically() {
    BuildVersion version = new BuildVersion("2.3.0-RC6.12345");
    assertEquals(new BuildVersion(2, 3, 0, 6, 12345), version);
    assertEquals("2.3.0-RC6.12345", version.toString());

    List<BuildVersion> versions = new ArrayList<BuildVersion>();
    for (String v : Arrays.asList("2.10.0-RC1.1", "2.3.0-RC10.1", "2.3.0-RC6.12345", "2.3.0-RC6.9", "2.3.1-RC0.0", "10.0.0-RC0.0")) {
      versions.add(new BuildVersion(v));
    }
    Collections.shuffle(versions);
    // The order is numeric: RC6.9 sorts before RC6.12345, RC10 after RC6, and 2.10 after 2.3,
    // unlike plain string order.
    Collections.sort(versions);
    assertEquals("[2.3.0-RC6.9, 2.3.0-RC6.12345, 2.3.0-RC10.1, 2.3.1-RC0.0, 2.10.0-RC1.1, 10.0.0-RC0.0]", versions.toString());
  }

  @Test
  public void refusesOtherFormats() {
    // Each one lacks a part or adds one: no RC part, no build number, a leading v, or a trailing
    // suffix.
    for (String v : Arrays.asList("2.3.0", "2.3.0-RC6", "v2.3.0-RC6.1", "2.3.0-RC6.1-SNAPSHOT")) {
      try {
        new BuildVersion(v);
        fail("accepted " + v);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
