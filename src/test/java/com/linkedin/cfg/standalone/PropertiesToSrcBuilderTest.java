/*
 * Runs PropertiesToSrcBuilder in process to convert a properties file into a src file, which
 * SrcReader reads back. A separate JVM runs it with -h to check the help text and exit status.
 */
package com.linkedin.cfg.standalone;

import static com.linkedin.cfg.TestFiles.values;
import static com.linkedin.cfg.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.linkedin.cfg.impl.ap.SrcReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xeril.util.io.resource.FileResource;

public class PropertiesToSrcBuilderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesEachPropertyToTheSrcFile() throws Exception {
    File properties = write(tmp.getRoot(), "in.properties", "a=1\nb.url=http://${host}/x\n");
    File src = new File(tmp.getRoot(), "out.src");
    PropertiesToSrcBuilder.main("-p", properties.getPath(), "-s", src.getPath());

    Map<String, String> written = values(SrcReader.loadSource(FileResource.create(src)));
    // Exactly the two input properties come out, and the ${host} placeholder is copied verbatim.
    assertEquals(2, written.size());
    assertEquals("1", written.get("a"));
    assertEquals("http://${host}/x", written.get("b.url"));
  }

  @Test
  public void helpEndsWithStatusZero() throws Exception {
    // A child JVM with the same java and class path lets the exit status of -h be observed.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), PropertiesToSrcBuilder.class.getName(), "-h")
        .redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so a full pipe cannot block the child. Error
    // output is merged into it, so help printed there is captured too.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The captured output is the assertion message, so a failure shows what was printed.
    assertEquals(output, 0, process.waitFor());
    assertTrue(output.contains("usage: PropertiesToSrcBuilder"));
    assertFalse(output.contains("Exception"));
  }
}
