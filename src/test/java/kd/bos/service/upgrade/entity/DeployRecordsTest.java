/*
 * Tests the deploy log and the deploy records kept by the entity classes. DeployLog writes
 * per-package lines into T_LOG_DEPLOY on the log route, and DeployInfo and UpGradeScript create
 * and extend the deploy tables on the meta route. The tests also check that DeployInfo averages
 * its apps' progress and that DeployParam's text omits the dm secret. logRows returns a package's
 * log lines ordered by FID as type, category, version and content. Several tests drop or create
 * tables themselves, so each first runs the table checks it needs.
 */
package kd.bos.service.upgrade.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class DeployRecordsTest {

  private static List<String[]> logRows(long packageId) {
    return DB.query(DBRoute.log, "select FTYPE, FCATEGORY, FVER, FCONTENT from T_LOG_DEPLOY where FPACKAGEID = ? order by FID",
        new Object[] { packageId }, rs -> {
          List<String[]> rows = new ArrayList<>();
          while (rs.next()) {
            rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
          }
          return rows;
        });
  }

  @Test
  void deployLogCreatesItsTableAndStoresEachLineOfAPackage() {
    // Dropping the log table shows that DeployLog creates it on its first write.
    DB.execute(DBRoute.log, "drop table if exists T_LOG_DEPLOY", null);
    long pkg = DB.genGlobalLongId();
    DeployLog.info(pkg, "1.0.1", DeployCategory.Script, "script ran");
    DeployLog.warn(pkg, "1.0.1", DeployCategory.Xml, "xml skipped");
    DeployLog.error(pkg, "1.0.1", DeployCategory.Package, "deploy failed", new IllegalStateException("boom"));
    // Package id 0 writes no table row, as the empty result for 0 below confirms.
    DeployLog.info(0, "1.0.1", DeployCategory.Package, "only in the application log");
    List<String[]> rows = logRows(pkg);
    assertEquals(3, rows.size());
    // Info is stored as type 1, while warn and error are both stored as type 2.
    assertEquals("1", rows.get(0)[0]);
    assertEquals(DeployCategory.Script.getValue(), rows.get(0)[1]);
    assertEquals("1.0.1", rows.get(0)[2]);
    // Content is prefixed with the level and the package id, ending in "INFO - <pkg> : script
    // ran".
    assertTrue(rows.get(0)[3].endsWith("INFO - " + pkg + " : script ran"));
    assertEquals("2", rows.get(1)[0]);
    assertEquals("2", rows.get(2)[0]);
    // An error line also carries a traceId.
    assertTrue(rows.get(2)[3].contains("traceId:"));
    assertEquals(0, logRows(0).size());
  }

  @Test
  void longLinesAreCutExceptForMetadataLines() {
    long pkg = DB.genGlobalLongId();
    StringBuilder text = new StringBuilder();
    // 2600 characters exceed the 2000-character cut applied to ordinary categories.
    for (int i = 0; i < 2600; i++) {
      text.append('a');
    }
    DeployLog.info(pkg, "1.0", DeployCategory.Script, text.toString());
    DeployLog.info(pkg, "1.0", DeployCategory.Dym, text.toString());
    List<String[]> rows = logRows(pkg);
    // The Script line is cut to exactly 2000 characters, while the Dym line keeps all 2600
    // characters plus its prefix.
    assertEquals(2000, rows.get(0)[3].length());
    assertTrue(rows.get(1)[3].length() > 2600);
  }

  @Test
  void upgradeScriptAddsItsColumnsOnceHoweverOftenItRuns() {
    DeployInfo.checkCreateTable();
    UpGradeScript.executeScript();
    // A second run must neither fail nor add columns again. Five columns are expected: one on
    // T_BAS_APPVERSION, three on T_BAS_DEPLOYINFO and one on T_BAS_INDUSTRY_VERSION.
    UpGradeScript.executeScript();
    int columns = DB.query(DBRoute.meta, "select count(*) from INFORMATION_SCHEMA.COLUMNS where (TABLE_NAME = 'T_BAS_APPVERSION' and COLUMN_NAME = 'FDBVERSION')"
        + " or (TABLE_NAME = 'T_BAS_DEPLOYINFO' and COLUMN_NAME in ('FDPKGID', 'FUPGRADEID', 'FPHASE'))"
        + " or (TABLE_NAME = 'T_BAS_INDUSTRY_VERSION' and COLUMN_NAME = 'FFULLVERSION')", rs -> rs.next() ? rs.getInt(1) : 0);
    assertEquals(5, columns);
  }

  @Test
  void deployInfoCreatesItsTableOnceAndReplacesItsRecord() {
    DB.execute(DBRoute.meta, "drop table if exists T_BAS_DEPLOYINFO", null);
    // checkCreateTable returns true when it creates the table and false once the table exists.
    assertTrue(DeployInfo.checkCreateTable());
    assertFalse(DeployInfo.checkCreateTable());
    // The script adds FPHASE, which setPhase below fills in.
    UpGradeScript.executeScript();
    DeployInfo info = new DeployInfo();
    info.setId(DB.genGlobalLongId());
    info.setName("pkg");
    info.setVer("1.0");
    info.setIteration("2");
    info.setExecTime(new Date());
    info.setFileName("pkg.zip");
    info.setIsv("kingdee");
    info.setResult('2');
    DeployInfo.saveDeployInfo(info);
    info.setResult('1');
    info.setPhase('U');
    // Saving the same id twice replaces the row: one row remains, with result 1 and phase U, read
    // together as "11U".
    DeployInfo.saveDeployInfo(info);
    String stored = DB.query(DBRoute.meta, "select count(*), max(FRESULT), max(FPHASE) from T_BAS_DEPLOYINFO where FID = ?",
        new Object[] { info.getId() }, rs -> rs.next() ? rs.getInt(1) + rs.getString(2) + rs.getString(3) : "");
    assertEquals("11U", stored);
  }

  @Test
  void progressIsTheMeanOfTheAppsProgress() {
    DeployInfo info = new DeployInfo();
    DeployAppInfo done = new DeployAppInfo("done", "");
    done.setProgVal(BigDecimal.ONE);
    DeployAppInfo half = new DeployAppInfo("half", "");
    half.getXmlFileList().add("a.xml");
    half.getMetaFileList().add("a.dym");
    half.setXmlProgVal(new BigDecimal("0.5"));
    half.setMetaProgVal(BigDecimal.ZERO);
    info.addApp(done);
    info.addApp(half);
    // Apps are averaged, so the expected 0.75 means the half app counts as 0.5: (1 + 0.5) / 2.
    // compareTo is used because BigDecimal.equals would also compare scale.
    assertEquals(0, new BigDecimal("0.75").compareTo(info.getProgVal()), info.getProgVal().toString());
  }

  @Test
  void upgradeData10KeepsTheTimeOfDayOfItsRows() {
    DeployInfo.checkCreateTable();
    UpGradeScript.executeScript();
    DeployAppInfo.checkCreateTable();
    // upgradeData10 copies T_BAS_SQLVERSION rows into the deploy info and detail tables, so all of
    // those tables must exist.
    DeployScriptInfo.checkCreateTable();
    long id = DB.genGlobalLongId();
    // The time has non-zero hours, minutes and seconds, so a copy that dropped the time of day
    // would not match.
    Timestamp time = Timestamp.valueOf("2020-05-06 13:45:10");
    DB.execute(DBRoute.meta, "insert into T_BAS_SQLVERSION (FID, FVER, FFILENAME, EXECTIME, FAPPID, PKNAME) values (?, '1.0', ?, ?, 'x-app51', ?)",
        new Object[] { id, "f" + id + ".sql", time, "pk" + id });
    try {
      // The finally block deletes the seeded source row even if the conversion throws.
      DeployInfo.upgradeData10();
    } finally {
      DB.execute(DBRoute.meta, "delete from T_BAS_SQLVERSION where FID = ?", new Object[] { id });
    }
    // The package name lands in FNAME of the deploy info and the file name in FFILENAME of the
    // detail, each with the original timestamp.
    assertEquals(time, DB.query(DBRoute.meta, "select FEXECTIME from T_BAS_DEPLOYINFO where FNAME = ?", new Object[] { "pk" + id }, rs -> rs.next() ? rs.getTimestamp(1) : null));
    assertEquals(time, DB.query(DBRoute.meta, "select FEXECTIME from T_BAS_DEPLOYINFODETAIL where FFILENAME = ?", new Object[] { "f" + id + ".sql" }, rs -> rs.next() ? rs.getTimestamp(1) : null));
  }

  @Test
  void deployParamTextHidesTheSecret() {
    DeployParam param = new DeployParam(1L, "1.0", "dm.zip");
    param.setDmSecret("s3cret");
    // The secret value is passed as the failure message, so a failure shows the whole text.
    assertFalse(param.toString().contains("s3cret"), param.toString());
  }
}
