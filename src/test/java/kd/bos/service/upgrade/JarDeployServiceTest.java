/*
 * Tests JarDeployService, taken from ServiceFactory, through its JSON entry deployJar, which takes
 * an opType, tenant, account, uid and url args and replies with success and error. Jars are packed
 * into zips in a temp folder served over HTTP, and results are checked against the T_META_EXT_JAR
 * rows keyed by jar number. Cases: deploy insert and update, enable, disable, init, clear,
 * clearJar by attachment url, the MC uid check, restoring the caller context after a failure, and
 * error replies.
 */
package kd.bos.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.ServiceFactory;
import kd.bos.stub.DownloadServer;
import kd.bos.stub.McServer;
import kd.bos.upgrade.ExtJarApi;
import kd.bos.util.ConfigurationUtil;

class JarDeployServiceTest {
  @TempDir
  Path dir;

  /** Writes a zip of the named jars (name, content) into the served folder; returns its url. */
  private String zip(String zipName, String... jars) throws IOException {
    // jars alternates entry name and text content; a non-jar entry can be added to check that it
    // is skipped.
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve(zipName)))) {
      for (int i = 0; i < jars.length; i += 2) {
        out.putNextEntry(new ZipEntry(jars[i]));
        out.write(jars[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return DownloadServer.start(dir.toString()) + zipName;
  }

  /**
   * Each url becomes an arg map with a single url key; isv and app are fixed, and the stored rows
   * are expected to carry them.
   */
  private static JSONObject request(String opType, String tenant, String account, String uid, String... urls) {
    Map<String, Object> request = new HashMap<>();
    request.put("opType", opType);
    request.put("tenant", tenant);
    request.put("accountid", account);
    request.put("uid", uid);
    request.put("isv", "kd");
    request.put("app", "demo");
    List<Map<String, Object>> args = new ArrayList<>();
    for (String url : urls) {
      args.add(Collections.singletonMap("url", url));
    }
    request.put("args", args);
    JarDeployService service = (JarDeployService) ServiceFactory.getService("JarDeployService");
    return JSON.parseObject(service.deployJar(JSON.toJSONString(request)));
  }

  private static JSONObject call(String opType, String... urls) {
    return request(opType, "tenant", "account", null, urls);
  }

  /** The stored rows of the jars whose number starts with prefix: number to {fid, fhash, fenabled, modified, jar, isv, app}. */
  private static Map<String, Object[]> rows(String prefix) {
    return DB.query(DBRoute.meta, "SELECT fnumber, fid, fhash, fenabled, flast_modified_time, fjar, fisv, fapp FROM T_META_EXT_JAR WHERE fnumber LIKE ?",
        new Object[] { prefix + "%" }, rs -> {
          Map<String, Object[]> rows = new LinkedHashMap<>();
          while (rs.next()) {
            // Index 0 of the array is the second column, because fnumber serves as the map key.
            Object[] row = { rs.getLong(2), rs.getLong(3), rs.getString(4), rs.getTimestamp(5), rs.getBytes(6), rs.getString(7), rs.getString(8) };
            // put returns the earlier row when a number repeats, so a jar stored twice fails the
            // test here.
            assertNull(rows.put(rs.getString(1), row), "stored twice: " + rs.getString(1));
          }
          return rows;
        });
  }

  /**
   * fhash is compared with the CRC32 of the jar content, an unsigned 32-bit value held in a long.
   */
  private static long crc(String content) {
    CRC32 crc = new CRC32();
    crc.update(content.getBytes(StandardCharsets.UTF_8));
    return crc.getValue();
  }

  @Test
  void deployInsertsNewJarsUpdatesChangedOnesAndLeavesUnchangedOnes() throws IOException {
    // The t1- prefix, 110 x characters and .jar make a 117-character name, which checks that a
    // long name is matched again on the second deploy.
    String longName = "t1-" + new String(new char[110]).replace('\0', 'x') + ".jar";
    JSONObject reply = call("deploy", zip("t1.zip", "t1-a.jar", "a1", "t1-b.jar", "b1", longName, "c1", "t1-readme.txt", "r"));
    assertTrue(reply.getBooleanValue("success"), reply.toJSONString());
    Map<String, Object[]> first = rows("t1-");
    assertEquals(3, first.size(), "the jars of the zip, not its other files");
    Object[] a = first.get("t1-a.jar");
    assertEquals(crc("a1"), a[1]);
    assertEquals("1", a[2]);
    assertArrayEquals("a1".getBytes(StandardCharsets.UTF_8), (byte[]) a[4]);
    assertEquals("kd", a[5]);
    assertEquals("demo", a[6]);

    // The second zip keeps t1-a.jar the same, changes the content of t1-b.jar and drops the
    // readme.
    assertTrue(call("deploy", zip("t1b.zip", "t1-a.jar", "a1", "t1-b.jar", "b2", longName, "c1")).getBooleanValue("success"));
    Map<String, Object[]> second = rows("t1-");
    assertEquals(3, second.size(), "a long name is found again, not stored twice");
    assertArrayEquals(a, second.get("t1-a.jar"), "an unchanged jar is left alone");
    Object[] b = second.get("t1-b.jar");
    // The changed jar keeps its fid, so its row is updated in place rather than replaced.
    assertEquals(first.get("t1-b.jar")[0], b[0]);
    assertEquals(crc("b2"), b[1]);
    assertArrayEquals("b2".getBytes(StandardCharsets.UTF_8), (byte[]) b[4]);
  }

  @Test
  void initEnableDisableAndClearChangeTheStoredJarsAndWhatTheNodesLoad() throws IOException {
    assertTrue(request("deploy", "tenant2", "account2", null, zip("t2.zip", "t2-a.jar", "a")).getBooleanValue("success"));
    // The disable call uses the default tenant and account, yet the account2 jar row shows its
    // flag cleared.
    assertTrue(call("disable").getBooleanValue("success"));
    assertEquals("0", rows("t2-").get("t2-a.jar")[2]);
    // init reloads the account's jars, and a disabled jar is not among those loaded.
    assertTrue(request("init", "tenant2", "account2", null).getBooleanValue("success"));
    assertFalse(ExtJarApi.getLoadedJars("account2").contains("t2-a.jar"));

    assertTrue(request("enable", "tenant2", "account2", null).getBooleanValue("success"));
    assertEquals("1", rows("t2-").get("t2-a.jar")[2]);
    assertTrue(request("init", "tenant2", "account2", null).getBooleanValue("success"));
    assertTrue(ExtJarApi.getLoadedJars("account2").contains("t2-a.jar"));

    // clear under the default account removes the t2 row as well.
    assertTrue(call("clear").getBooleanValue("success"));
    assertTrue(rows("t2-").isEmpty());
  }

  @Test
  void clearJarDeletesTheJarsOfItsZipsReadFromTheAttachmentService() throws IOException {
    assertTrue(call("deploy", zip("t3.zip", "t3-a.jar", "a", "t3-b.jar", "b")).getBooleanValue("success"));
    // This zip holds only t3-a.jar, with content different from what was deployed, so clearJar is
    // shown to match by jar name and not by content.
    zip("t3a.zip", "t3-a.jar", "other");
    // The attachment folder is the attachment.dir property, falling back to the JVM temp dir; the
    // url gives only the file name of the copy.
    Path attachments = Paths.get(System.getProperty("attachment.dir", System.getProperty("java.io.tmpdir")));
    Path attachment = Files.copy(dir.resolve("t3a.zip"), Files.createTempFile(attachments, "t3", ".zip"), StandardCopyOption.REPLACE_EXISTING);
    try {
      JSONObject reply = call("clearJar", "http://127.0.0.1/attachment?path=" + attachment.getFileName());
      assertTrue(reply.getBooleanValue("success"), reply.toJSONString());
    } finally {
      // The copy is removed even if the call fails, so zips do not pile up in the attachment
      // folder.
      Files.delete(attachment);
    }
    assertEquals(Collections.singleton("t3-b.jar"), rows("t3-").keySet());
  }

  @Test
  void withItsSwitchOnTheMcUidCheckGatesDeployAndClearJar() throws IOException {
    System.setProperty("mc.url", McServer.start());
    McServer.addUid("uid-t4");
    String url = zip("t4.zip", "t4-a.jar", "a");
    // The hot_swap_validate flag in the MC system profile turns on the uid check, in which only
    // uid-t4 is known; the flag is reset to null afterwards.
    ConfigurationUtil.setProperty("mc.system.profile", "{\"hot_swap_validate\":true}");
    try {
      JSONObject refused = request("deploy", "tenant", "account", "uid-other", url);
      assertFalse(refused.getBooleanValue("success"));
      assertTrue(refused.getString("error").contains("参数校验失败"), refused.getString("error"));
      assertTrue(rows("t4-").isEmpty());

      assertTrue(request("deploy", "tenant", "account", "uid-t4", url).getBooleanValue("success"));
      // Under the same switch clearJar with no uid is refused, so the deployed row stays.
      assertFalse(request("clearJar", "tenant", "account", null, url).getBooleanValue("success"));
      assertEquals(1, rows("t4-").size());
    } finally {
      ConfigurationUtil.setProperty("mc.system.profile", null);
    }
  }

  @Test
  void aFailingCallForAnotherAccountGivesBackTheCallersContext() throws IOException {
    String url = zip("t6.zip", "t6-a.jar", "a");
    RequestContext caller = RequestContext.get();
    // With the table renamed, every operation for account6 fails inside the service, which shows
    // whether the caller's RequestContext is put back.
    DB.execute(DBRoute.meta, "ALTER TABLE T_META_EXT_JAR RENAME TO T_META_EXT_JAR_T6", null);
    try {
      for (String opType : new String[] { "deploy", "enable", "disable", "clear", "init" }) {
        assertFalse(request(opType, "tenant6", "account6", null, url).getBooleanValue("success"), opType);
        assertEquals(caller, RequestContext.get(), opType);
      }
    } finally {
      // The context and the table name are restored even on failure, because later tests use both.
      RequestContext.set(caller);
      DB.execute(DBRoute.meta, "ALTER TABLE T_META_EXT_JAR_T6 RENAME TO T_META_EXT_JAR", null);
    }
  }

  @Test
  void badRequestsComeBackAsErrorsInTheReply() throws IOException {
    JSONObject unknown = call("upgrade");
    assertFalse(unknown.getBooleanValue("success"));
    assertEquals("非法的操作类型：upgrade", unknown.getString("error"));
    assertFalse(request("enable", "", "account", null).getBooleanValue("success"));

    // A url to a file that is not in the served folder makes the download fail.
    String missing = DownloadServer.start(dir.toString()) + "t5-missing.zip";
    JSONObject notFound = call("deploy", missing);
    assertFalse(notFound.getBooleanValue("success"));
    assertTrue(notFound.getString("error").contains("deployJar deploy error"), notFound.getString("error"));

    try (OutputStream out = Files.newOutputStream(dir.resolve("t5.txt"))) {
      out.write("not a zip".getBytes(StandardCharsets.UTF_8));
    }
    System.setProperty("exception_showstacktrace", "true");
    try {
      JSONObject notZip = call("deploy", DownloadServer.start(dir.toString()) + "t5.txt");
      assertFalse(notZip.getBooleanValue("success"));
      assertTrue(notZip.getString("error").contains("热部署文件非法异常"), notZip.getString("error"));
    } finally {
      // The property is cleared so it does not reach other tests.
      System.clearProperty("exception_showstacktrace");
    }
  }
}
