/*
 * Tests TopologyBuilder, which copies a tree of compiled cfg files to a destination while
 * replacing $(name) references with values from a topology properties file. The first test runs
 * main on a two-file tree, then again with a trailing slash on the source. The second drives the
 * builder through its setters and expects ConfigBuilderException for a missing source and for an
 * unwritable destination.
 */
package com.linkedin.cfg.standalone;

import static com.linkedin.cfg.TestFiles.cfgValues;
import static com.linkedin.cfg.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TopologyBuilderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void appliesTopologyValuesToEveryCfgInTheTree() throws Exception {
    File source = tmp.newFolder("cfg");
    String head = "<application xmlns='urn:com:linkedin:ns:configuration:compiled:1.0'><configuration-compilation>";
    // Topology references use $(...), not ${...}. "plain" has none and must pass through
    // unchanged.
    write(source, "svc/application.cfg", head + "<property name='db.url' value='jdbc:pg://$(db.host):$(db.port)/svc'/>"
        + "<property name='plain' value='x'/></configuration-compilation></application>");
    // Each list element is substituted separately; cfgValues reads the list back as
    // "prod-db,other".
    write(source, "svc/host1/machine.cfg", head + "<property name='hosts'><list><value>$(db.host)</value>"
        + "<value>other</value></list></property></configuration-compilation></application>");
    File topology = write(tmp.getRoot(), "topology.properties", "db.host=prod-db\ndb.port=5432\n");
    File out = new File(tmp.getRoot(), "out");

    TopologyBuilder.main("-n", "svc", "-v", "2.0", "-s", source.getPath(), "-d", out.getPath(), "-t", topology.getPath());

    Map<String, String> application = cfgValues(new File(out, "svc/application.cfg"));
    assertEquals("jdbc:pg://prod-db:5432/svc", application.get("db.url"));
    assertEquals("x", application.get("plain"));
    assertEquals("prod-db,other", cfgValues(new File(out, "svc/host1/machine.cfg")).get("hosts"));

    File slashed = new File(tmp.getRoot(), "slashed");
    // A trailing "/" on the source must give identical output.
    TopologyBuilder.main("-n", "svc", "-v", "2.0", "-s", source.getPath() + "/", "-d", slashed.getPath(), "-t", topology.getPath());
    assertEquals(application, cfgValues(new File(slashed, "svc/application.cfg")));
  }

  @Test
  public void missingSourceOrUnwritableDestinationFailsTheBuild() throws Exception {
    File source = tmp.newFolder("cfg");
    write(source, "a.cfg", "<application xmlns='urn:com:linkedin:ns:configuration:compiled:1.0'>"
        + "<configuration-compilation/></application>");
    // blocker is a regular file, so no folder can be created at blocker/out.
    File blocker = write(tmp.getRoot(), "blocker", "");
    TopologyBuilder builder = new TopologyBuilder();
    builder.setName("svc");
    builder.setVersion("2.0");
    builder.setTopology("file:" + write(tmp.getRoot(), "topology.properties", "").getPath());
    // The cases are a source folder that does not exist, and an existing source whose destination
    // lies beneath a file.
    for (String[] sourceAndDestination : new String[][] {
        {new File(tmp.getRoot(), "none").getPath(), tmp.getRoot().getPath()},
        {source.getPath(), "file:" + new File(blocker, "out").getPath()}}) {
      builder.setSource(sourceAndDestination[0]);
      builder.setDestination(sourceAndDestination[1]);
      try {
        builder.buildConfig();
        // fail throws AssertionError, which the ConfigBuilderException catch does not take, so a
        // build that succeeds fails the test.
        fail("built from " + sourceAndDestination[0] + " to " + sourceAndDestination[1]);
      } catch (ConfigBuilderException expected) {
      }
    }
  }
}
