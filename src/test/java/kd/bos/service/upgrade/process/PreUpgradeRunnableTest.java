/*
 * Runs a test package through the upgrade phases and checks what each phase leaves in the
 * database. pack zips the package's datamodel folder with every "preapp" in paths and contents
 * replaced by a fresh app name, and runs its SQL to make the app's entity table. param builds a
 * local deploy parameter whose deploy record id is the upgrade id plus one, and records reads the
 * phase and status of the pre-upgrade row and of that deploy record. The main test runs PREPARE
 * through COMPLETED in order on one upgrade id, so later phases meet tables made by earlier ones.
 * Other tests cover the pooled deploy service, a failing phase, a folder download, a maintenance
 * run and a gray release.
 */
package kd.bos.service.upgrade.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.metadata.upgrade.PreUpgradeStrategy;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeType;
import kd.bos.metadata.upgrade.predata.PrepDataDao;
import kd.bos.metagray.MetaGrayService;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.MQDeployServiceImpl;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.UpGradeScript;
import kd.bos.stub.KeptFileDeployService;
import kd.bos.stub.LocalHttpServer;
import kd.bos.util.ConfigurationUtil;

/** Runs the test package (upgrade/preupgrade, its app "preapp" renamed for each test) through the phases. */
class PreUpgradeRunnableTest {
  /**
   * JUnit gives each test a new temporary folder for its zips.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void tablesAndDeployService() {
    DeployInfo.checkCreateTable();
    DeployAppInfo.checkCreateTable();
    DeployScriptInfo.checkCreateTable();
    DeployPackageInfo.checkCreateTable();
    UpGradeScript.executeScript();
    PreUpgradeInfoHelper.createTableIfNotExists();
    // Makes every table the phases write to, and registers KeptFileDeployService, whose file names
    // are checked for the permission file later.
    KeptFileDeployService.register();
  }

  /** The test package zipped, with its app named app; its entity table made. */
  private String pack(String app) throws Exception {
    Path root = Paths.get(getClass().getResource("/upgrade/preupgrade").toURI());
    Path zip = dir.resolve(app + ".zip");
    // Only the datamodel folder is zipped, with entry paths relative to the package root and
    // forward slashes on any OS.
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(root.resolve("datamodel"))) {
      for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
        out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/').replace("preapp", app)));
        out.write(renamed(file, app).getBytes(StandardCharsets.UTF_8));
      }
    }
    // The renamed preapp.sql sits outside the zip and creates the app's entity table directly.
    DB.execute(DBRoute.meta, renamed(root.resolve("preapp.sql"), app));
    return zip.toString();
  }

  private static String renamed(Path file, String app) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("preapp", app);
  }

  private static DeployParam param(String zip, String app, UpgradePhase phase, long upgradeId) {
    // upgradeId + 1 is both the deploy record id and the second id given to PreUpgradeStrategy,
    // and records reads back that same id.
    DeployParam param = new DeployParam(upgradeId + 1, "1.0.2", zip);
    param.setLocal(true);
    param.setAppIds("");
    param.setProductNumber("industry_" + app);
    param.setIsv("kingdee");
    param.setInnerFullVer("1.0.2.1");
    param.setUpgradeStrategy(new PreUpgradeStrategy(upgradeId, upgradeId + 1));
    param.setUpgradePhase(phase);
    return param;
  }

  private static String value(String sql, Object... params) {
    return DB.query(DBRoute.meta, sql, params, rs -> rs.next() ? rs.getString(1) : null);
  }

  /** The phase and status of the pre-upgrade, then those of its deploy record. */
  private static String records(long upgradeId) {
    // Concatenates the phase letter and the status, such as "R1"; a missing row gives "null" in
    // the string.
    return value("select FPHASE || FSTATUS from T_BAS_DEPLOYMENT where FID = ?", upgradeId) + " "
        + value("select FPHASE || FRESULT from T_BAS_DEPLOYINFO where FID = ?", upgradeId + 1);
  }

  private static void run(DeployParam param, long upgradeId) {
    // run is called directly, so the phase completes on the calling thread with the current
    // request context.
    new PreUpgradeRunnable(param, upgradeId, RequestContext.get()).run();
  }

  @Test
  void aPackageGoesThroughEveryPhaseIntoTheDatabase() throws Exception {
    String app = "pre" + DB.genGlobalLongId();
    String zip = pack(app);
    long upgradeId = DB.genGlobalLongId();

    run(param(zip, app, UpgradePhase.PREPARE, upgradeId), upgradeId);
    // PREPARE stores phase R in both records and creates the _PRE form design table.
    assertEquals("R1 R1", records(upgradeId));
    assertTrue(DB.exitsTable(DBRoute.meta, "T_META_FORMDESIGN_PRE"));

    run(param(zip, app, UpgradePhase.PRE_UPGRADE, upgradeId), upgradeId);
    assertEquals("P1 P1", records(upgradeId));
    // PRE_UPGRADE loads metadata while the bill table stays empty and the form keeps its old
    // number, app_old. The jar goes to the _PRE jar table.
    assertEquals("0", value("select count(*) from t_" + app + "_bill"));
    assertEquals(app + "_old", value("select fnumber from t_meta_formdesign where fid = ?", app + "_form"));
    assertEquals(app, value("select id from bos_appmeta where id = ?", app));
    assertEquals(app + "_form", value("select fformid from T_META_BIZUNITRELFORM_PRE where fbizappid = ?", app));
    assertEquals(app, value("select fnumber from t_meta_bizapp where fid = ?", app));
    assertEquals(app + "_cloud", value("select fnumber from t_meta_bizcloud where fid = ?", app + "_cloud"));
    assertEquals("3", value("select count(*) from " + app + "_script"));
    assertEquals(app + ".jar", value("select fnumber from T_META_EXT_JAR_PRE where fnumber = ?", app + ".jar"));
    // The prepared data kept for later phases, as type and file-type pairs sorted for a stable
    // comparison.
    List<String> kept = PrepDataDao.read(upgradeId).stream().map(d -> d.getPrepDataType() + " " + d.getPrepFileType()).sorted()
        .collect(Collectors.toList());
    assertEquals("[CACHE APP, CACHE DYM, LANG_RESOURCE_CACHE DYM, METADATA DYN, METADATA OTHER, METADATA PERM]", kept.toString());

    run(param(zip, app, UpgradePhase.PRE_UPGRADE_COMPLETED, upgradeId), upgradeId);
    assertEquals("F1 F1", records(upgradeId));
    // The package info is keyed by the deploy record id and reads status 1.
    assertEquals("1", value("select FSTATUS from T_BAS_DEPLOYPACKAGEINFO where FTASKID = ?", upgradeId + 1));

    run(param(zip, app, UpgradePhase.UPGRADE_BEFORE, upgradeId), upgradeId);
    assertEquals("B1 B1", records(upgradeId));

    run(param(zip, app, UpgradePhase.UPGRADE, upgradeId), upgradeId);
    assertEquals("U1 U1", records(upgradeId));
    assertEquals("upgraded", value("select fname from t_" + app + "_bill where fid = 1"));
    assertEquals("1.0.2.0", value("select FVERSION from T_BAS_INDUSTRY_VERSION where FPRODUCTNUMBER = ?", "industry_" + app));
    assertEquals("1.0.2.0", value("select FDBVERSION from T_BAS_APPVERSION where FAPPID = ?", app));
    assertEquals("1.0.2.0", value("select fversion from t_meta_bizapp where fnumber = ?", app));

    // Enables table alteration for COMPLETED only, and clears it in finally so other tests run
    // without it.
    ConfigurationUtil.setProperty("preUpgrade.support.alter.table", "true");
    try {
      run(param(zip, app, UpgradePhase.COMPLETED, upgradeId), upgradeId);
    } finally {
      ConfigurationUtil.setProperty("preUpgrade.support.alter.table", null);
    }
    assertEquals("C1 C1", records(upgradeId));
    // COMPLETED drops the _PRE table, gives the form its new number, adds the plugin form and
    // moves the jar to the live table. It also hands rights.perm to the kept-file service.
    assertFalse(DB.exitsTable(DBRoute.meta, "T_META_FORMDESIGN_PRE"));
    assertEquals(app + "_form", value("select fnumber from t_meta_formdesign where fid = ?", app + "_form"));
    assertEquals(app + "_plugin", value("select fnumber from t_meta_formdesign where fid = '4711'"));
    assertEquals(app + ".jar", value("select fnumber from T_META_EXT_JAR where fnumber = ?", app + ".jar"));
    assertTrue(KeptFileDeployService.getFileNames().contains("rights.perm"));
    String log = DB.query(DBRoute.log, "select listagg(FCONTENT, ' ') from T_LOG_DEPLOY where FPACKAGEID = ?", new Object[] { upgradeId + 1 },
        rs -> rs.next() ? rs.getString(1) : null);
    // The log must report clearing the cache of at least one form and one app, plus the form's
    // table alteration.
    assertTrue(log.matches("(?s).*clean cache of [1-9]\\d* forms and [1-9]\\d* apps.*") && log.contains("formId : [" + app + "_form], alter table success"), log);
  }

  @Test
  void theDeployServiceRunsAPreUpgradeRequestOnItsPool() throws Exception {
    long upgradeId = DB.genGlobalLongId();
    DeployParam param = param("none.zip", "pool", UpgradePhase.UPGRADE_BEFORE, upgradeId);
    // deployDM answers at once and runs the phase on a pool thread. The loop polls up to 100 times
    // at 100 ms intervals, about ten seconds, until the pre-upgrade row appears.
    assertEquals(true, new MQDeployServiceImpl().deployDM(param).get("success"));
    for (int i = 0; i < 100 && value("select FID from T_BAS_DEPLOYMENT where FID = ?", upgradeId) == null; i++) {
      Thread.sleep(100);
    }
    assertEquals("B1 B1", records(upgradeId));
  }

  @Test
  void aFailingPhaseLeavesStatusZeroAndItsErrorWithItsStackInTheResultAndTheLog() {
    long upgradeId = DB.genGlobalLongId();
    DeployParam param = param("none.zip", "failing", UpgradePhase.PRE_UPGRADE, upgradeId);
    // A relied-on product with no installed version makes the pre-upgrade phase fail.
    param.setRelyOn(Collections.singletonMap("not_installed_" + upgradeId, "1.0"));
    UpgradeContext context = new UpgradeContext(param, upgradeId);
    UpgradeFactory.create(UpgradeType.PRE_UPGRADE).execute(context);
    assertEquals("P0 P0", records(upgradeId));
    List<String> errors = context.getResult().getError();
    // The last error ends with its stack, the log stores it as type 2, and both records show P0.
    assertTrue(errors.get(errors.size() - 1).contains(" stack: "), errors.toString());
    String error = DB.query(DBRoute.log, "select FCONTENT from T_LOG_DEPLOY where FPACKAGEID = ? and FTYPE = '2'", new Object[] { upgradeId + 1 },
        rs -> rs.next() ? rs.getString(1) : "");
    assertTrue(error.contains("not_installed_" + upgradeId), error);
  }

  @Test
  void aFolderPackageFileThatNeverDownloadsFailsTheCopy() {
    String url = LocalHttpServer.handle("/folderpkg/", ex -> {
      boolean list = ex.getRequestURI().getPath().endsWith("/filelist.txt");
      // A length of -1 sends the 404 with no body; 0 sends the list as a body of unknown length.
      ex.sendResponseHeaders(list ? 200 : 404, list ? 0 : -1);
      if (list) {
        ex.getResponseBody().write("/app/missing.xml\n".getBytes(StandardCharsets.UTF_8));
      }
      ex.close();
    });
    DeployParam param = new DeployParam(DB.genGlobalLongId(), "1.0.2", url + "/folderpkg");
    // The file named in the list returns 404 and never downloads, so cloning the folder package
    // throws KDException.
    assertThrows(KDException.class, () -> PackageParser.DownloadDir.cloneFile(param));
  }

  @Test
  void aMaintenanceRunGoesThroughTheSameProcessorAndRunsEveryScript() throws Exception {
    String app = "mnt" + DB.genGlobalLongId();
    long upgradeId = DB.genGlobalLongId();
    DeployParam param = param(pack(app), app, UpgradePhase.PRE_UPGRADE, upgradeId);
    param.setUpgradeStrategy(new StandUpgradeStrategy());
    // With the standard strategy, a maintenance run executes the package in one call: the bill row
    // is upgraded, the form renamed and the deploy result set to 1.
    UpgradeFactory.create(UpgradeType.MAINTENANCE).execute(new UpgradeContext(param, upgradeId));
    assertEquals("upgraded", value("select fname from t_" + app + "_bill where fid = 1"));
    assertEquals(app + "_form", value("select fnumber from t_meta_formdesign where fid = ?", app + "_form"));
    assertEquals("1", value("select FRESULT from T_BAS_DEPLOYINFO where FID = ?", upgradeId + 1));
  }

  @Test
  void anAppGroupMakesTheUpgradePhaseAGrayRelease() throws Exception {
    String app = "gray" + DB.genGlobalLongId();
    long upgradeId = DB.genGlobalLongId();
    DeployParam param = param(pack(app), app, UpgradePhase.UPGRADE, upgradeId);
    // Setting an app group turns the UPGRADE phase into a gray release, whose release status then
    // reads 0.
    param.setAppGroup(app);
    run(param, upgradeId);
    assertEquals("U1 U1", records(upgradeId));
    assertEquals("0", new MetaGrayService().getGrayInfo(app).getReleaseStatus());
  }
}
