/*
 * Tests MQDeployServiceImpl by deploying packages zipped from test resource folders and then
 * reading the metadata database. Each instance has its own product number, and clean drops or
 * deletes the tables and rows the packages create, so earlier runs do not change the results.
 * param builds the DeployParam for a folder and version, and value reads the first column of the
 * first row. The cases cover a full deploy, skipping of work already done, the version check,
 * script failures, undo, gray deploy with release and stop, SQL translation and the MC uid check.
 */
package kd.bos.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metagray.MetaGrayService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.stub.McServer;
import kd.bos.util.ConfigurationUtil;

class MQDeployServiceTest {
  private final MQDeployServiceImpl service = (MQDeployServiceImpl) ServiceFactory.getService("MQDeployService");
  /**
   * A fresh product number per instance keeps the saved versions apart, so one test's version
   * check never sees another's version.
   */
  private final String product = "dm_" + DB.genGlobalLongId();

  @BeforeEach
  void clean() {
    // The deploy info tables are created first so the delete below has a table to run on.
    DeployScriptInfo.checkCreateTable();
    DB.execute(DBRoute.meta, "delete from T_BAS_DEPLOYINFODETAIL where FAPPID in ('dmapp', 'dmfail')", null);
    DB.execute(DBRoute.meta, "drop table if exists t_dm_item", null);
    DB.execute(DBRoute.meta, "drop table if exists t_dm_fail", null);
    DB.execute(DBRoute.meta, "drop table if exists t_dm_meta", null);
    DB.execute(DBRoute.meta, "delete from t_meta_formdesign where fid in ('DMBILL', 'DMPLUGIN', 'DMBASE')", null);
    DB.execute(DBRoute.meta, "delete from t_meta_bizapp where fid = 'DMAPP'", null);
    DB.execute(DBRoute.meta, "delete from t_meta_bizcloud where fid = 'DMCLOUD'", null);
    DB.execute(DBRoute.meta, "delete from t_meta_formdesign_l where fid = 'DMBILL'", null);
  }

  private static String zip(String folder) throws Exception {
    return zip(folder, "none");
  }

  /** The package of that test folder, less its files of the given suffix, zipped as the DM url serves it. */
  private static String zip(String folder, String skipped) throws Exception {
    // The folder is resolved through the test classpath and read as a file system path, so it has
    // to be a plain folder and not sit inside a jar.
    Path root = Paths.get(MQDeployServiceTest.class.getResource("/upgrade/" + folder).toURI());
    File zip = File.createTempFile("pkg-" + folder, ".zip");
    zip.deleteOnExit();
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())); Stream<Path> files = Files.walk(root)) {
      // Only regular files whose path does not end with skipped are packed; the default suffix
      // none is expected to match no file.
      for (Path file : (Iterable<Path>) files.filter(file -> Files.isRegularFile(file) && !file.toString().endsWith(skipped))::iterator) {
        // Entry names are relative to the folder, and backslashes become slashes, so every
        // platform produces the same entry names.
        out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
        Files.copy(file, out);
      }
    }
    return zip.getPath();
  }

  private DeployParam param(String folder, String fullVer) throws Exception {
    // Each param gets a new task id, so each deploy has its own T_BAS_DEPLOYINFO row.
    DeployParam param = new DeployParam(DB.genGlobalLongId(), fullVer, zip(folder));
    param.setProductNumber(product);
    param.setIsv("kingdee");
    param.setInnerFullVer(fullVer);
    return param;
  }

  private static String value(String sql, Object... params) {
    // Returns null when the query gives no row, which savedVersion relies on for a product that
    // was never deployed.
    return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getString(1) : null);
  }

  private String savedVersion() {
    return value("select FVERSION from T_BAS_INDUSTRY_VERSION where FPRODUCTNUMBER = ?", product);
  }

  /** The name and version of the form's live text. */
  private static String liveText() {
    // The || operator joins the two columns directly, giving values such as Old2 or Bill3.
    return value("select fname || fversion from t_meta_formdesign_l where fid = 'DMBILL'");
  }

  private static List<String> errors(Map<String, Object> reply) {
    return (List<String>) reply.get("error");
  }

  @Test
  void deployDMRunsThePackageAndSavesItsVersion() throws Exception {
    // its schema script gives its type as "ksql"; its preset data comes from two xml folders
    DeployParam param = param("dm", "7.9.1");
    // the package renames a stored form that a runtime menu shows
    DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber) values ('DMBILL', 'dm_old')", null);
    // merge keyed on FID lets this row be written again on every run without a delete first.
    DB.execute(DBRoute.meta, "merge into T_META_MENURUNTIME (FID, FAPPID, FFORMID) key (FID) values ('DMMENU', 'dmapp', 'dm_old')", null);
    Map<String, Object> reply = service.deployDM(param);
    assertEquals(true, reply.get("success"), String.valueOf(reply));
    assertEquals("native,batch,batch,preset", value("select listagg(fname, ',') within group (order by fid) from t_dm_item"));
    assertEquals("2024-01-02 03:04:05", value("select formatdatetime(fdate, 'yyyy-MM-dd HH:mm:ss') from t_dm_item where fid = 2"));
    assertEquals("dm_bill", value("select fnumber from t_meta_formdesign where fid = 'DMBILL'"));
    assertEquals("3", value("select fversion from t_meta_formdesign_l where fid = 'DMBILL' and flocaleid = 'zh_CN'"));
    assertEquals("7.9.1", savedVersion());
    assertEquals("1", value("select FRESULT from T_BAS_DEPLOYINFO where FID = ?", param.getTaskId()));
    // The detail rows of this task are grouped by entry name and result; the expected first group
    // is the dmapp entry with result 1 and five rows.
    assertEquals("5", value("select count(*) from T_BAS_DEPLOYINFODETAIL where FAPPID = 'dmapp'"));
    assertEquals("dmapp1 5", value("select e.FNAME || e.FRESULT || ' ' || count(*) from T_BAS_DEPLOYINFOENTRY e join T_BAS_DEPLOYINFODETAIL d"
        + " on d.FENTRYID = e.FID where e.FPKGID = ? group by e.FNAME, e.FRESULT", param.getTaskId()));
    assertEquals("dmapp", value("select fnumber from t_meta_bizapp where fid = 'DMAPP'"));
    assertEquals("dmcloud", value("select fnumber from t_meta_bizcloud where fid = 'DMCLOUD'"));
    assertEquals("dm_plugin", value("select fnumber from t_meta_formdesign where fid = 'DMPLUGIN'"));
    assertEquals("dm_card,dm_ks,dm_sch", value("select listagg(number, ',') within group (order by id) from t_dm_meta"));
    int logLines = DB.query(DBRoute.log, "select count(*) from T_LOG_DEPLOY where FPACKAGEID = ?", new Object[] { param.getTaskId() },
        rs -> rs.next() ? rs.getInt(1) : 0);
    // Only checks that some log lines were written under the task id, not what they say.
    assertTrue(logLines > 0);
  }

  @Test
  void aSecondDeploySkipsTheScriptsAndFilesThatRan() throws Exception {
    assertEquals(true, service.deployDM(param("dm", "7.9.1")).get("success"));
    // Every name is changed so the second deploy can show that no script or file ran again.
    DB.execute(DBRoute.meta, "update t_dm_item set fname = 'kept'", null);
    Map<String, Object> reply = service.deployDM(param("dm", "7.9.1"));
    assertEquals(true, reply.get("success"), String.valueOf(reply));
    assertEquals("kept,kept,kept,kept", value("select listagg(fname, ',') within group (order by fid) from t_dm_item"));
  }

  @Test
  void anOlderPackageIsRefusedByTheVersionCheck() throws Exception {
    service.deployDM(param("dm", "7.9.1"));
    DeployParam older = param("dm", "7.8.5");
    Map<String, Object> reply = service.deployDM(older);
    // A version below the saved 7.9.1 is refused, the saved version stays and the task row records
    // result 0.
    assertEquals(false, reply.get("success"));
    assertTrue(errors(reply).get(0).startsWith("version check failed"));
    assertEquals("7.9.1", savedVersion());
    assertEquals("0", value("select FRESULT from T_BAS_DEPLOYINFO where FID = ?", older.getTaskId()));
  }

  @Test
  void failingScriptsAreReportedWhileTheOthersRun() throws Exception {
    DeployParam param = param("dmfail", "1.0.1");
    Map<String, Object> reply = service.deployDM(param);
    assertEquals(false, reply.get("success"));
    // The two errors come in order, the missing table first, while the scripts that can run still
    // do: t_dm_fail is created, and dm_ok.sql is the only file recorded as done.
    assertEquals(2, errors(reply).size());
    assertTrue(errors(reply).get(0).contains("T_DM_MISSING"));
    assertTrue(errors(reply).get(1).contains("insParams"));
    assertTrue(DB.exitsTable(DBRoute.meta, "t_dm_fail"));
    assertEquals("dm_ok.sql", value("select listagg(FFILENAME, ',') from T_BAS_DEPLOYINFODETAIL where FAPPID = 'dmfail'"));
    // No version is saved for a package with failures.
    assertNull(savedVersion());
    assertEquals("0", value("select FRESULT from T_BAS_DEPLOYINFO where FID = ?", param.getTaskId()));
  }

  @Test
  void undoTakesBackOnlyThePackageOfTheStoredVersion() throws Exception {
    service.deployDM(param("dm", "7.9.1"));
    DeployParam other = param("dm", "7.9.0");
    other.setUndo(true);
    // Undo of 7.9.0 fails because the stored version is 7.9.1.
    assertEquals(false, service.deployDM(other).get("success"));
    DeployParam undo = param("dm", "7.9.1");
    undo.setUndo(true);
    assertEquals(true, service.deployDM(undo).get("success"));
    // Undo keeps the native and preset rows and removes the two batch rows.
    assertEquals("native,preset", value("select listagg(fname, ',') within group (order by fid) from t_dm_item"));
  }

  /** A gray deploy of the form, in a package without its live app, over an older live version, whose live parent the group gets a copy of. */
  private DeployParam grayDeploy() throws Exception {
    assertEquals(true, service.deployDM(param("dm", "7.9.1")).get("success"));
    // The live text is set back to an older name and version so that it can be told apart from the
    // gray copy.
    DB.execute(DBRoute.meta, "update t_meta_formdesign_l set fname = 'Old', fversion = 2 where fid = 'DMBILL'", null);
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/upgrade/dmbase.sql'", null);
    DeployParam param = param("dm", "7.9.1");
    param.setDmUrl(zip("dm", ".app"));
    // The group is g followed by five digits of the global id: an id ending in 00042 gives g00042,
    // and the group's tables carry this suffix.
    param.setAppGroup(String.format("g%05d", DB.genGlobalLongId() % 100000));
    param.setCategory(1);
    Map<String, Object> reply = service.deployDM(param);
    // the group's rebuild reads the group's rows, the form's parent among them, into the group's runtime rows
    assertEquals("true[]", reply.get("success") + "" + reply.get("warn"), String.valueOf(reply));
    assertEquals("dm_billdmapp", value("select listagg(id || appid) from BOS_FORMMETA_" + param.getAppGroup()));
    assertEquals("dm_bill,dm_base", value("select listagg(fnumber, ',') within group (order by fid desc) from T_META_FORM_" + param.getAppGroup()
        + " where fid in ('DMBILL', 'DMBASE')"));
    // The live text is still Old2, so the gray deploy left the live form alone, and the new
    // group's release status is 0.
    assertEquals("Old2", liveText());
    assertEquals("0", new MetaGrayService().getGrayInfo(param.getAppGroup()).getReleaseStatus());
    return param;
  }

  @Test
  void releaseGrayPutsTheGrayFormsInPlaceOnce() throws Exception {
    DeployParam param = grayDeploy();
    String group = param.getAppGroup();
    // A new task id gives the release its own T_BAS_DEPLOYINFO row, checked below with the group
    // name and result 1.
    param.setTaskId(DB.genGlobalLongId());
    assertEquals("1", service.releaseGray(param).get("result"));
    assertEquals("1", new MetaGrayService().getGrayInfo(group).getReleaseStatus());
    assertEquals("Bill3", liveText());
    assertEquals("dmapp", value("select appid from bos_formmeta where id = 'dm_bill'"));
    assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORM_" + group));
    assertEquals(group + "1", value("select FNAME || FRESULT from T_BAS_DEPLOYINFO where FID = ?", param.getTaskId()));
    // A second release and a stop after release both answer 5 instead of acting again.
    assertEquals("5", service.releaseGray(param).get("result"));
    assertEquals("5", service.stopGray(param).get("result"));

    // Release leaves a _BAK copy of the group's form table, which dropGrayBackTable then removes.
    assertTrue(DB.exitsTable(DBRoute.meta, "T_META_FORM_" + group + "_BAK"));
    assertEquals("1", service.dropGrayBackTable(Collections.singletonMap("appGroup", group)).get("result"));
    assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORM_" + group + "_BAK"));
    // A group name that carries SQL text is refused with result 0.
    assertEquals("0", service.dropGrayBackTable(Collections.singletonMap("appGroup", "g1; drop")).get("result"));
  }

  @Test
  void stopGrayDropsTheGrayFormsAndLeavesTheLiveOnes() throws Exception {
    DeployParam param = grayDeploy();
    assertEquals("1", service.stopGray(param).get("result"));
    // Stopping leaves the live form as it was; only a later normal deploy puts Bill3 live.
    assertEquals("9", new MetaGrayService().getGrayInfo(param.getAppGroup()).getReleaseStatus());
    assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORM_" + param.getAppGroup()));
    assertEquals("Old2", liveText());
    assertEquals(true, service.deployDM(param("dm", "7.9.1")).get("success"));
    assertEquals("Bill3", liveText());
  }

  @Test
  void aSqlFileThatCannotBeWrittenFailsTheTranslation() throws Exception {
    DeployParam param = param("dm", "7.9.1");
    param.setTransSqlOnly(true);
    // The temp dir names a folder that does not exist, so writing the translated SQL fails and the
    // deploy reports failure.
    param.setTempDir(new File(System.getProperty("java.io.tmpdir"), "missing-" + DB.genGlobalLongId()).getPath());
    assertEquals(false, service.deployDM(param).get("success"));
  }

  @Test
  void genDeploySqlWritesEachAppsSqlInTheBackground() throws Exception {
    Map<String, Object> params = new HashMap<>();
    // The fields have to sit under a params key, and dmurls inside it must be a non-empty list.
    assertEquals("请求格式非法，未找到params", service.genDeploySql(params).get("message"));
    Map<String, Object> request = new HashMap<>();
    params.put("params", request);
    assertEquals(" dmurls cant be null or empty !", service.genDeploySql(params).get("message"));

    request.put("dmurls", Collections.singletonList(zip("dm")));
    request.put("ver", "7.9");
    Map<String, Object> reply = service.genDeploySql(params);
    assertEquals(true, reply.get("success"));
    String message = (String) reply.get("message");
    // The reply message holds the path of the result zip, starting at its first slash; the SQL is
    // written in the background into a transSql folder beside it.
    File zip = new File(message.substring(message.indexOf('/')));
    File folder = new File(zip.getParentFile(), "transSql");
    // Polls every 100 ms, up to 30 seconds, until the transSql folder is gone, which the test
    // treats as the end of the background job.
    for (int i = 0; i < 300 && folder.exists(); i++) {
      Thread.sleep(100);
    }
    try (ZipFile sql = new ZipFile(zip); Scanner in = new Scanner(sql.getInputStream(sql.getEntry("dmapp.sql")), "UTF-8")) {
      // The \A delimiter makes next return the whole entry as one string.
      String text = in.useDelimiter("\\A").next();
      assertTrue(text.contains("values (1, 'schema', CURRENT_TIMESTAMP)"));
      assertTrue(text.contains("update t_dm_item set fname = 'native' where fid = 1;"));
    }
    assertEquals(false, service.genDeploySql(params).get("success"));
    request.put("ver", "7");
    assertEquals(false, service.genDeploySql(params).get("success"), "a one-part version is read, not thrown on");
    // The test removes the result zip and its folder itself.
    zip.delete();
    zip.getParentFile().delete();
  }

  @Test
  void aRequestWithAUidIsDeployedWhenTheMcCheckPassesIt() throws Exception {
    // With the MC check off, any uid is accepted.
    assertEquals(true, service.deployDM(param("dm", "7.9.1"), "any").get("success"));
    System.setProperty("mc.url", McServer.start());
    McServer.addUid("uid-issued");
    // The validate flag of the MC system profile turns on the uid check for deployDM; the flag is
    // reset to null in the finally block.
    ConfigurationUtil.setProperty("mc.system.profile", "{\"validate\":true}");
    try {
      Map<String, Object> refused = service.deployDM(param("dm", "7.9.2"), "uid-unknown");
      assertEquals(false, refused.get("success"));
      // A refused uid leaves the saved version at 7.9.1, and an issued uid then deploys 7.9.2.
      assertTrue(errors(refused).get(0).endsWith("DM param check failed"));
      assertEquals("7.9.1", savedVersion());
      assertEquals(true, service.deployDM(param("dm", "7.9.2"), "uid-issued").get("success"));
      assertEquals("7.9.2", savedVersion());
    } finally {
      ConfigurationUtil.setProperty("mc.system.profile", null);
    }
  }
}
