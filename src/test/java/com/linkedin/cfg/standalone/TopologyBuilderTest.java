package com.linkedin.cfg.standalone;

import static com.linkedin.cfg.TestFiles.cfgValues;
import static com.linkedin.cfg.TestFiles.write;
import static org.junit.Assert.assertEquals;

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
    write(source, "svc/application.cfg", head + "<property name='db.url' value='jdbc:pg://$(db.host):$(db.port)/svc'/>"
        + "<property name='plain' value='x'/></configuration-compilation></application>");
    write(source, "svc/host1/machine.cfg", head + "<property name='hosts'><list><value>$(db.host)</value>"
        + "<value>other</value></list></property></configuration-compilation></application>");
    File topology = write(tmp.getRoot(), "topology.properties", "db.host=prod-db\ndb.port=5432\n");
    File out = new File(tmp.getRoot(), "out");

    TopologyBuilder.main("-n", "svc", "-v", "2.0", "-s", source.getPath(), "-d", out.getPath(), "-t", topology.getPath());

    Map<String, String> application = cfgValues(new File(out, "svc/application.cfg"));
    assertEquals("jdbc:pg://prod-db:5432/svc", application.get("db.url"));
    assertEquals("x", application.get("plain"));
    assertEquals("prod-db,other", cfgValues(new File(out, "svc/host1/machine.cfg")).get("hosts"));
  }
}
