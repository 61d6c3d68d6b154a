/*
 * Tests the version gate that decides whether a deploy package may be installed, run against the
 * meta database. A StandardVersion or IndustryVersion is built from a DeployParam and accepts or
 * refuses the package through checkVer, checkUndoVer and checkRely. saveVer then writes the
 * accepted version into T_BAS_VERSION and T_BAS_INDUSTRY_VERSION. Parameters come from param and
 * saved rows are read back through industry. Most tests use a product number made unique by a
 * generated id, so one test's rows never match another's.
 */
package kd.bos.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.DBVersion;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.UpGradeScript;

class VersionTest {

  @BeforeAll
  static void upgradeTables() {
    // The deploy-info table must exist before the upgrade script runs, because the script adds
    // columns to it as well as FFULLVERSION to the industry-version table that saveVer writes.
    DeployInfo.checkCreateTable();
    UpGradeScript.executeScript();
  }

  private static DeployParam param(String fullVer, String productNumber) {
    DeployParam param = new DeployParam(DB.genGlobalLongId(), fullVer, "dm.zip");
    param.setProductNumber(productNumber);
    param.setIsv("kingdee");
    param.setInnerFullVer(fullVer + ".inner");
    return param;
  }

  /**
   * Returns one column of the product's industry row for the fixed isv, or null when there is no
   * row. The column name is concatenated into the SQL, so only literal column names are passed in.
   */
  private static String industry(String productNumber, String column) {
    return DB.query(DBRoute.meta, "select " + column + " from T_BAS_INDUSTRY_VERSION where FPRODUCTNUMBER = ? and FISV = 'kingdee'",
        new Object[] { productNumber }, rs -> rs.next() ? rs.getString(1) : null);
  }

  @Test
  void standardVersionRefusesAnOlderPackageAndSavesANewerOneWithItsCaptions() {
    // Empties the standard version table so the first save starts from no version, and the later
    // checks compare only against 7.3.3.100.
    DB.execute(DBRoute.meta, "delete from T_BAS_VERSION", null);
    StandardVersion first = new StandardVersion(param("7.3.3.100", "cosmic_bos"));
    assertTrue(first.checkVer());
    first.saveVer();
    assertEquals("7.3.3.100", DBVersion.getVer());

    assertFalse(new StandardVersion(param("7.3.2.900", "cosmic_bos")).checkVer());
    assertTrue(new StandardVersion(param("7.3.3.1", "cosmic_bos")).checkVer());

    // The caption map is keyed by the product name, and saveVer stores the caption in
    // T_BAS_VERSIONCAPTION under the FID of the product's industry row, which is how the join
    // below finds it.
    DeployParam newer = param("7.3.4.1", "cosmic_bos");
    newer.setProductName("platform");
    newer.setVerCaption(Collections.singletonMap("platform", "Cosmic platform"));
    new StandardVersion(newer).saveVer();
    assertEquals("7.3.4.1", DBVersion.getVer());
    // The standard save also writes the product's industry row, with the inner full version in
    // FFULLVERSION.
    assertEquals("7.3.4.1.inner", industry("cosmic_bos", "FFULLVERSION"));
    assertEquals("Cosmic platform", DB.query(DBRoute.meta, "select c.FCAPTION from T_BAS_VERSIONCAPTION c inner join T_BAS_INDUSTRY_VERSION v"
        + " on v.FID = c.FID where v.FPRODUCTNUMBER = 'cosmic_bos' and c.FPRODUCTNAME = 'platform'", rs -> rs.next() ? rs.getString(1) : null));

    assertTrue(new StandardVersion(param("7.3.4.9", "cosmic_bos")).checkUndoVer());
    assertFalse(new StandardVersion(param("7.3.3.9", "cosmic_bos")).checkUndoVer());
  }

  @Test
  void aBigTablePackageIsNeitherCheckedNorSaved() {
    // Even at version 0.0.1 a big-table package passes checkVer, and saveVer writes no row, so the
    // lookup stays null.
    DeployParam param = param("0.0.1", "big_table_" + DB.genGlobalLongId());
    param.setBigTablePack(true);
    IndustryVersion version = new IndustryVersion(param);
    assertTrue(version.checkVer());
    version.saveVer();
    assertNull(industry(param.getProductNumber(), "FVERSION"));
  }

  @Test
  void industryVersionChecksAndSavesItsOwnProduct() {
    String product = "industry_" + DB.genGlobalLongId();
    IndustryVersion first = new IndustryVersion(param("2.0.1", product));
    assertTrue(first.checkVer());
    first.saveVer();
    assertEquals("2.0.1", industry(product, "FVERSION"));
    // An industry product is saved with product type 2.
    assertEquals("2", industry(product, "FPRODUCTTYPE"));

    // 1.9.9 is below the saved 2.0.1, so it is refused.
    assertFalse(new IndustryVersion(param("1.9.9", product)).checkVer());
    new IndustryVersion(param("2.1.0", product)).saveVer();
    assertEquals("2.1.0", industry(product, "FVERSION"));
    // 2.1 is compared as 2.1.0, which equals the saved version, so an equal version passes
    // checkVer.
    assertTrue(new IndustryVersion(param("2.1", product)).checkVer(), "missing parts count as 0");
    assertTrue(new IndustryVersion(param("2.1.0.7", product)).checkUndoVer());
    assertFalse(new IndustryVersion(param("2.0.1", product)).checkUndoVer());
  }

  @Test
  void industryVersionNeedsTheProductsItReliesOn() {
    String product = "industry_" + DB.genGlobalLongId();
    String base = "base_" + DB.genGlobalLongId();
    // Installs the base product at 3.2.0; checkRely compares each required version in the map with
    // the installed one.
    new IndustryVersion(param("3.2.0", base)).saveVer();
    Map<String, String> relyOn = new LinkedHashMap<>();
    relyOn.put(base, "3.1.5");
    DeployParam param = param("1.0.0", product);
    param.setRelyOn(relyOn);
    // 3.1.5 is not above 3.2.0, so the requirement is met. The map is changed in place between
    // checks and the same param is reused.
    assertTrue(new IndustryVersion(param).checkRely());
    relyOn.put(base, "3");
    assertTrue(new IndustryVersion(param).checkRely(), "missing parts count as 0");
    relyOn.put(base, "3.2.1");
    // 3.2.1 is above the installed 3.2.0, so the requirement fails.
    assertFalse(new IndustryVersion(param).checkRely());
    relyOn.put(base, "1.0.0");
    // The base requirement is met again, but a relied-on product with no industry row makes the
    // whole check fail.
    relyOn.put("not_installed_" + product, "1.0.0");
    assertFalse(new IndustryVersion(param).checkRely());
  }

  @Test
  void aBlankIsvReplacesItsRowThatHasNoVersion() {
    String product = "industry_" + DB.genGlobalLongId();
    // Seeds a row whose isv and version are each a single blank.
    DB.execute(DBRoute.meta, "insert into T_BAS_INDUSTRY_VERSION (FID, FISV, FPRODUCTNUMBER, FVERSION) values (?, ' ', ?, ' ')",
        new Object[] { DB.genGlobalLongId(), product });
    DeployParam param = param("1.0.0", product);
    // With a null isv, saveVer replaces the blank row instead of adding one, so exactly one row
    // remains and it holds 1.0.0.
    param.setIsv(null);
    new IndustryVersion(param).saveVer();
    assertEquals("1 1.0.0", DB.query(DBRoute.meta, "select count(*), max(FVERSION) from T_BAS_INDUSTRY_VERSION where FPRODUCTNUMBER = ?",
        new Object[] { product }, rs -> rs.next() ? rs.getInt(1) + " " + rs.getString(2) : null));
  }
}
