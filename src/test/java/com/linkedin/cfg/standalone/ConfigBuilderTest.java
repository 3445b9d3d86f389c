/*
 * Runs ConfigBuilder.main once before each test to build configuration for application svc in
 * fabric dev, then reads the generated cfg files back. The source tree stacks layers: fabric
 * values plus a wildcard, a fabric tag file, the application's own src, its fabric override, a tag
 * list with a tag file, and machine and instance overrides. The svc.def lists the properties the
 * application defines and gives two of them defaults. The tests check one application.cfg per tag
 * permutation, and machine and instance cfg files that hold only what those levels change.
 */
package com.linkedin.cfg.standalone;

import static com.linkedin.cfg.TestFiles.cfgValues;
import static com.linkedin.cfg.TestFiles.src;
import static com.linkedin.cfg.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigBuilderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File out;

  @Before
  public void build() throws Exception {
    File root = tmp.newFolder("root");
    // The wildcard name is the regex ^timeout\. once the Java escape is read, so timeout.read,
    // which has no default in svc.def, gets 30.
    write(root, "fabric/dev.fabric", "<fabric xmlns='urn:com:linkedin:ns:configuration:fabric:1.0'"
        + " xmlns:w='urn:com:linkedin:ns:configuration:wildcard:1.0'><properties>"
        + "<property name='db.host' value='dev-db'/><property name='db.port' value='5432'/>"
        + "<w:wildcard name='^timeout\\.' value='30'/></properties></fabric>");
    // A fabric-level value for the blue tag; only the svc-blue output sees it, and the plain
    // output keeps the "none" default.
    write(root, "fabric/dev/blue.src", src("<property name='color' value='fabric-blue'/>"));
    write(root, "app/svc/application.src", src("<property name='db.url' value='jdbc:pg://${db.host}:${db.port}/svc'/>"));
    // Overrides the fabric's db.port, so 5432 becomes 6543 in every output.
    write(root, "app/svc/dev/fabric.src", src("<property name='db.port' value='6543'/>"));
    // The "#" line is skipped and "blue" adds a second permutation, written to svc-blue next to
    // svc.
    write(root, "app/svc/dev/tags", "# permutations\nblue\n");
    write(root, "app/svc/dev/blue.src", src("<property name='greeting' value='hello blue'/>"));
    // The file names tie these values to machine host1 and instance i1, written to
    // svc/host1/machine.cfg and svc/host1/i1/instance.cfg.
    write(root, "app/svc/dev/machine-host1.src", src("<property name='db.host' value='host1-db'/>"));
    write(root, "app/svc/dev/instance-host1-i1.src", src("<property name='db.port' value='7000'/>"));
    File def = write(tmp.getRoot(), "svc.def", "<application xmlns='urn:com:linkedin:ns:configuration:definition:1.0'>"
        + "<configuration-definition><property name='db.url'/><property name='greeting' default='hi'/>"
        + "<property name='color' default='none'/><property name='timeout.read'/></configuration-definition></application>");
    out = new File(tmp.getRoot(), "out");
    // Application svc, fabric dev, version 1.0 and meta name meta.name, written under out.
    ConfigBuilder.main("-c", root.getPath(), "-a", def.getPath(), "-s", "svc", "-f", "dev", "-v", "1.0",
        "-m", "meta.name", "-d", out.getPath());
  }

  @Test
  public void writesOneApplicationCfgPerTagPermutation() throws Exception {
    Map<String, String> plain = cfgValues(new File(out, "svc/application.cfg"));
    assertEquals("jdbc:pg://dev-db:6543/svc", plain.get("db.url"));
    assertEquals("30", plain.get("timeout.read"));
    assertEquals("hi", plain.get("greeting"));
    assertEquals("none", plain.get("color"));

    Map<String, String> blue = cfgValues(new File(out, "svc-blue/application.cfg"));
    assertEquals("hello blue", blue.get("greeting"));
    assertEquals("fabric-blue", blue.get("color"));
  }

  @Test
  public void machineCfgHoldsWhatTheMachineChanges() throws Exception {
    Map<String, String> machine = cfgValues(new File(out, "svc/host1/machine.cfg"));
    // The machine's db.host change makes db.url recompute to host1-db, while the port stays 6543.
    assertEquals("jdbc:pg://host1-db:6543/svc", machine.get("db.url"));
    // greeting is identical on host1, so it is left out of machine.cfg.
    assertFalse(machine.containsKey("greeting"));
  }

  @Test
  public void instanceCfgLayersOverTheMachine() throws Exception {
    Map<String, String> instance = cfgValues(new File(out, "svc/host1/i1/instance.cfg"));
    // host1-db comes from the machine and port 7000 from the instance.
    assertEquals("jdbc:pg://host1-db:7000/svc", instance.get("db.url"));
    assertFalse(instance.containsKey("greeting"));
  }
}
