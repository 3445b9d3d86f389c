/*
 * Tests AppDefBuilder end to end: a small exploded web application is laid out in a temporary
 * folder, AppDefBuilder.main is run on it, and the app.def it writes is read back with
 * AppDefReader to check the property definitions. The layout has a web.xml naming a main
 * component, a db component nested below it and wired from the main spring file, and a default
 * component folder. Both helpers always write to the same app.def under the temporary root, so
 * each call overwrites the previous file before reading it. Other tests check that a zipped copy
 * of the application and a bare components folder give the same definitions.
 */
package com.linkedin.cfg.standalone;

import static com.linkedin.cfg.TestFiles.values;
import static com.linkedin.cfg.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.linkedin.cfg.impl.rp.AppDefReader;
import com.linkedin.cfg.model.RequiredProperty;
import com.linkedin.cfg.model.ValueFactoryBean;
import com.linkedin.cfg.model.ValueMap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xeril.util.io.resource.FileResource;

public class AppDefBuilderTest {
  /**
   * The main component uses db.url, app.env and api.host, and its lin:wire passes ${main.pool}
   * into the db component's pool.size.
   */
  private static final String MAIN_SPRING = "<beans xmlns='http://www.springframework.org/schema/beans'"
      + " xmlns:lin='http://www.linkedin.com/lispring'>"
      + "<bean id='svc' class='Svc'><property name='url' value='${db.url}'/><property name='env' value='${app.env}'/></bean>"
      + "<bean id='api' class='Api'><property name='user' value='http://${api.host}/user/{id}'/></bean>"
      + "<lin:component id='db' location='db-cmpt'><lin:wire property-name='pool.size' property-value='${main.pool}'/>"
      + "</lin:component></beans>";
  /**
   * Each of the three placeholders here has a default in DB_PROPERTIES, and the tests expect each
   * of them under a "db#" prefix taken from the component id.
   */
  private static final String DB_SPRING = "<beans><bean id='ds' class='Ds'><property name='size' value='${pool.size}'/>"
      + "<property name='timeout' value='${pool.timeout}'/><property name='name' value='${pool.name}'/></bean></beans>";
  /**
   * The pool.name default uses the name passed with -m, so "${...}-pool" becomes "db-pool" for the
   * component with id db.
   */
  private static final String DB_PROPERTIES =
      "pool.size=5\npool.timeout=30\npool.name=${com.linkedin.component.hierarchicalName}-pool\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Root of the exploded application, rebuilt before each test;
   * factoryBeanNestedInADefaultIsQualified overwrites files inside it.
   */
  private File war;

  @Before
  public void explodedWar() throws Exception {
    war = tmp.newFolder("app");
    // The "components" context parameter names the main component folder, and everything else is
    // reached from there.
    write(war, "WEB-INF/web.xml", "<web-app><context-param><param-name>components</param-name>"
        + "<param-value>/WEB-INF/components/main-cmpt</param-value></context-param></web-app>");
    write(war, "WEB-INF/components/main-cmpt/main.spring", MAIN_SPRING);
    // The db.url default keeps ${db.host} unresolved; the tests expect that text verbatim and no
    // db.host definition of its own.
    write(war, "WEB-INF/components/main-cmpt/main.properties", "db.url=jdbc:pg://${db.host}/x\n");
    write(war, "WEB-INF/components/main-cmpt/db-cmpt/db.spring", DB_SPRING);
    write(war, "WEB-INF/components/main-cmpt/db-cmpt/db.properties", DB_PROPERTIES);
    // web.xml does not name this folder, yet app.env comes out as "dev"; the command-line layout
    // has no such folder and gets "null".
    write(war, "WEB-INF/components/default-cmpt/default.properties", "app.env=dev\n");
  }

  /**
   * Passes the location, the web.xml name, the hierarchical-name key, the application name, the
   * version and the output file to main, then loads the written file. The location may be a folder
   * or an archive.
   */
  private List<RequiredProperty> appDefProperties(File location) throws Exception {
    File def = new File(tmp.getRoot(), "app.def");
    AppDefBuilder.main("-l", location.getPath(), "-w", "web.xml", "-m", "com.linkedin.component.hierarchicalName",
        "-a", "myapp", "-v", "1.0", "-d", def.getPath());
    return AppDefReader.loadAppDef(FileResource.create(def));
  }

  /**
   * Flattens the definitions into name-to-value strings; appDefProperties is used instead where a
   * value is structured.
   */
  private Map<String, String> appDef(File location) throws Exception {
    return values(appDefProperties(location));
  }

  @Test
  public void explodedWarDefinesComponentProperties() throws Exception {
    Map<String, String> def = appDef(war);
    assertEquals("dev", def.get("app.env"));
    // Properties with no default anywhere, such as api.host and main.pool, read back as the string
    // "null".
    assertEquals("null", def.get("api.host"));
    assertEquals("jdbc:pg://${db.host}/x", def.get("db.url"));
    assertEquals("null", def.get("main.pool"));
    // the wire wins over the component's default, and the hierarchical name is expanded
    assertEquals("${main.pool}", def.get("db#pool.size"));
    assertEquals("30", def.get("db#pool.timeout"));
    // "${com.linkedin.component.hierarchicalName}-pool" expands to "db-pool".
    assertEquals("db-pool", def.get("db#pool.name"));
    assertFalse(def.containsKey("db.host"));
  }

  @Test
  public void packagedWarGivesTheSameDefinitions() throws Exception {
    File packaged = new File(tmp.getRoot(), "app.war");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packaged))) {
      // Entries are named relative to the application root, so the archive holds WEB-INF/... just
      // as the folder does.
      for (Path file : (Iterable<Path>) Files.walk(war.toPath()).filter(Files::isRegularFile)::iterator) {
        zip.putNextEntry(new ZipEntry(war.toPath().relativize(file).toString()));
        zip.write(Files.readAllBytes(file));
      }
    }
    // The whole map must match, so any definition found in only one layout fails the test.
    assertEquals(appDef(war), appDef(packaged));
  }

  @Test
  public void commandLineApplicationReadsItsComponentsFolder() throws Exception {
    // A command-line layout has no web.xml or WEB-INF, only a components folder whose top level is
    // the main component.
    File cmd = tmp.newFolder("cmd");
    write(cmd, "components/main.spring", MAIN_SPRING);
    write(cmd, "components/db-cmpt/db.spring", DB_SPRING);
    write(cmd, "components/db-cmpt/db.properties", DB_PROPERTIES);
    Map<String, String> def = appDef(cmd);
    // No default component exists in this layout, so app.env has no default.
    assertEquals("null", def.get("app.env"));
    assertEquals("${main.pool}", def.get("db#pool.size"));
    assertEquals("db-pool", def.get("db#pool.name"));
  }

  @Test
  public void factoryBeanNestedInADefaultIsQualified() throws Exception {
    // The db component now needs a single property, db.pool, whose default comes from the
    // springconfig file written next.
    write(war, "WEB-INF/components/main-cmpt/db-cmpt/db.spring",
        "<beans><bean id='ds' class='Ds'><property name='pools' value='${db.pool}'/></bean></beans>");
    // The default is a map whose "main" entry is a String.valueOf factory bean taking ${db.host}
    // as its argument.
    write(war, "WEB-INF/components/main-cmpt/db-cmpt/db.springconfig", "<beans><bean class='x.Config'><constructor-arg><map>"
        + "<entry key='db.pool'><map><entry key='main'><bean class='java.lang.String' factory-method='valueOf'>"
        + "<constructor-arg value='${db.host}'/></bean></entry></map></entry></map></constructor-arg></bean></beans>");
    // findFirst().get() throws NoSuchElementException if db#db.pool is not defined.
    ValueMap pools = (ValueMap) appDefProperties(war).stream()
        .filter(p -> p.getName().equals("db#db.pool")).findFirst().get().getValue();
    List<String> arguments = ((ValueFactoryBean) pools.getConfiguration().get("main")).getArguments();
    // The placeholder in the nested factory argument gains the component prefix, so ${db.host}
    // becomes ${db#db.host}.
    assertEquals(Arrays.asList("${db#db.host}"), arguments);
  }
}
