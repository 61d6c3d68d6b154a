/*
 * Tests the rules that decide what a pre-upgrade run does. PreUpgradeScriptExecutor lets SQL
 * scripts and XML files through by phase and pre-exec type, and DeployFactory picks a strategy by
 * file suffix and phase. The tests also cover how ScriptExecutor records loaded preset-data files
 * and which status PreUpgradeInfoHelper stores for a phase. context builds an UpgradeContext whose
 * parameter carries the phase, the pre-exec type and the named deploy scripts; naming none passes
 * null rather than an empty set.
 */
package kd.bos.service.upgrade.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.upgrade.predata.PrepFileType;
import kd.bos.service.DeployServiceFactory;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.core.UpgradePhase;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployScriptInfo;
import kd.bos.service.upgrade.entity.PreUpgradeInfo;
import kd.bos.service.upgrade.entity.SqlScript;
import kd.bos.service.upgrade.entity.UpGradeScript;
import kd.bos.service.upgrade.preupgrade.deploy.DeployFactory;
import kd.bos.service.upgrade.preupgrade.deploy.IDeployStrategy;

class PreUpgradeRulesTest {

  private static UpgradeContext context(UpgradePhase phase, int preExecType, String... deployScripts) {
    DeployParam param = new DeployParam(DB.genGlobalLongId(), "1.0.2", "dm.zip");
    param.setUpgradePhase(phase);
    param.setPreExecType(preExecType);
    param.setProductNumber("rules");
    param.setDeployScripts(deployScripts.length == 0 ? null : new HashSet<>(Arrays.asList(deployScripts)));
    return new UpgradeContext(param, DB.genGlobalLongId());
  }

  /**
   * preUpgrade marks the script for the pre-upgrade phase, and ddl marks it as a DDL script.
   */
  private static SqlScript script(String name, boolean preUpgrade, boolean ddl) {
    SqlScript script = new SqlScript(name, "KSQL", ";", "sys", name);
    script.setFileType("sql");
    script.setPreUpgrade(preUpgrade);
    script.setDDL(ddl);
    return script;
  }

  private static boolean runs(UpgradeContext context, SqlScript script) {
    // Asks the executor's filter whether the script would run, passing 0 and the package version.
    return new PreUpgradeScriptExecutor(context).executableFilter(script, 0, "1.0.2");
  }

  @Test
  void scriptsAreFilteredByPhaseAndPreExecType() {
    // Pre-exec type 8 lets only DDL scripts through and 16 only non-DDL ones; 24, which is 8 + 16,
    // also lets a non-DDL script through.
    UpgradeContext ddlOnly = context(UpgradePhase.PRE_UPGRADE, 8);
    assertTrue(runs(ddlOnly, script("a.sql", true, true)));
    assertFalse(runs(ddlOnly, script("b.sql", true, false)));
    UpgradeContext dmlOnly = context(UpgradePhase.PRE_UPGRADE, 16);
    assertFalse(runs(dmlOnly, script("a.sql", true, true)));
    assertTrue(runs(dmlOnly, script("b.sql", true, false)));
    assertTrue(runs(context(UpgradePhase.PRE_UPGRADE, 24), script("b.sql", true, false)));

    // With type 0 in the pre-upgrade phase, only scripts marked pre-upgrade run.
    UpgradeContext all = context(UpgradePhase.PRE_UPGRADE, 0);
    assertFalse(runs(all, script("c.sql", false, false)));
    assertTrue(runs(all, script("d.sql", true, false)));
    // Once deploy scripts are named, the names decide: c.sql runs although it is unmarked, and
    // d.sql is skipped although it is marked.
    UpgradeContext listed = context(UpgradePhase.PRE_UPGRADE, 0, "c.sql", "e.xml");
    assertTrue(runs(listed, script("c.sql", false, false)));
    assertFalse(runs(listed, script("d.sql", true, false)));
    // In the upgrade phase an unmarked script runs.
    assertTrue(runs(context(UpgradePhase.UPGRADE, 0), script("c.sql", false, false)));

    // XML files follow the same list: e.xml is skipped with no list, runs when it is listed, and
    // runs in the upgrade phase.
    assertFalse(new PreUpgradeScriptExecutor(all).executeXmlFilter("e.xml", 0, "1.0.2"));
    assertTrue(new PreUpgradeScriptExecutor(listed).executeXmlFilter("e.xml", 0, "1.0.2"));
    assertTrue(new PreUpgradeScriptExecutor(context(UpgradePhase.UPGRADE, 0)).executeXmlFilter("e.xml", 0, "1.0.2"));
  }

  @Test
  void eachPresetDataFolderRecordsTheFilesItLoadedOnce(@TempDir Path dir) throws Exception {
    DeployScriptInfo.checkCreateTable();
    DeployAppInfo appInfo = new DeployAppInfo("xml" + DB.genGlobalLongId(), "");
    appInfo.setDeployInfo(new DeployInfo());
    // Each file gets its own folder, and the folder rather than the file is added to the app's xml
    // list.
    for (String file : new String[] { "a.xml", "b.xml", "bad.xml", "c.xml" }) {
      Path folder = Files.createDirectories(dir.resolve(file.replace(".", "")));
      // bad.xml holds an unclosed root element, so it gets no detail row, while the three others
      // are recorded once each.
      Files.write(folder.resolve(file), (file.equals("bad.xml") ? "<preinsdata>" : "<preinsdata/>").getBytes(StandardCharsets.UTF_8));
      appInfo.getXmlFileList().add(folder.toString());
    }
    new ScriptExecutor(context(UpgradePhase.UPGRADE, 0)).execute(appInfo);
    assertEquals("a.xml,b.xml,c.xml", DB.query(DBRoute.meta, "select listagg(FFILENAME, ',') within group (order by FFILENAME)"
        + " from T_BAS_DEPLOYINFODETAIL where FAPPID = ?", new Object[] { appInfo.getName() }, rs -> rs.next() ? rs.getString(1) : null));
  }

  private static String strategy(String fileName, UpgradePhase phase) {
    IDeployStrategy<?> deploy = DeployFactory.createDeploy(fileName, phase);
    // Reduces the strategy to its class name without "Deploy" and "Strategy" (DeployDynStrategy
    // gives Dyn), or returns null when no strategy fits.
    return deploy == null ? null : deploy.getClass().getSimpleName().replace("Deploy", "").replace("Strategy", "");
  }

  @Test
  void theStrategyFollowsTheFileSuffixAndThePhase() {
    // Registers a deploy service for the .rulesvc suffix; such a file gets the Common strategy in
    // the upgrade phase and none in pre-upgrade.
    DeployServiceFactory.register(".rulesvc", files -> new MetadataDeployResult());
    Map<String, String> preUpgrade = new LinkedHashMap<>();
    preUpgrade.put("a.card", "Card");
    preUpgrade.put("a.ks", "Script");
    preUpgrade.put("a.ts", "Script");
    preUpgrade.put("a.sch", "Schema");
    preUpgrade.put("a.schdata", "NewSchema");
    preUpgrade.put("a.prtx", "Print");
    preUpgrade.put("a.cldx", "Cloud");
    preUpgrade.put("a.app", "App");
    preUpgrade.put("a.dym", "Meta");
    // These suffixes have no pre-upgrade strategy.
    preUpgrade.put("a.dynplugbind", null);
    preUpgrade.put("a.kpdm", null);
    preUpgrade.put("a.rulesvc", null);
    preUpgrade.forEach((file, expected) -> assertEquals(expected, strategy(file, UpgradePhase.PRE_UPGRADE), file));

    Map<String, String> upgrade = new LinkedHashMap<>();
    upgrade.put("a.rulesvc", "Common");
    upgrade.put("a.schdata", "NewSchema");
    upgrade.put("a.prt", "Print");
    upgrade.put("a.dynplugx", "Dyn");
    // .dym and .app files get no strategy in the upgrade phase.
    upgrade.put("a.dym", null);
    upgrade.put("a.app", null);
    upgrade.forEach((file, expected) -> assertEquals(expected, strategy(file, UpgradePhase.UPGRADE), file));
    // a.dym gets none once the upgrade is completed.
    assertNull(strategy("a.dym", UpgradePhase.COMPLETED));

    // The file-type overload maps DYN to the Dyn strategy and KSIN to the common one, and gives
    // SCHDATA none.
    assertEquals("DeployDynStrategy", DeployFactory.createDeploy(PrepFileType.DYN).getClass().getSimpleName());
    assertEquals("DeployCommonStrategy", DeployFactory.createDeploy(PrepFileType.KSIN).getClass().getSimpleName());
    assertNull(DeployFactory.createDeploy(PrepFileType.SCHDATA));
  }

  private static String status(UpgradeContext context) {
    // Saves the pre-upgrade record and the deploy record, then joins their status and result: "55"
    // for a phase with only warnings.
    PreUpgradeInfoHelper.savePreUpgradeInfo(context);
    PreUpgradeInfoHelper.saveDeployInfo(context);
    return DB.query(DBRoute.meta, "select FSTATUS from T_BAS_DEPLOYMENT where FID = ?", new Object[] { context.getUpgradeId() },
        rs -> rs.next() ? rs.getString(1) : null)
        + DB.query(DBRoute.meta, "select FRESULT from T_BAS_DEPLOYINFO where FID = ?", new Object[] { context.getParam().getTaskId() },
            rs -> rs.next() ? rs.getString(1) : null);
  }

  @Test
  void aPhaseIsRecordedAsZeroOnErrorsFiveOnWarningsAndOneOtherwise() {
    DeployInfo.checkCreateTable();
    UpGradeScript.executeScript();
    PreUpgradeInfoHelper.createTableIfNotExists();
    // PREPARE with no messages stores 1 in both records.
    assertEquals("11", status(context(UpgradePhase.PREPARE, 0)));
    UpgradeContext context = context(UpgradePhase.UPGRADE, 0);
    context.getResult().addWarn("warn");
    assertEquals("55", status(context));
    // The added error outweighs the earlier warning, so both records become 0.
    context.getResult().addError("error");
    assertEquals("00", status(context));

    PreUpgradeReader reader = new PreUpgradeReader();
    // The stored pre-upgrade record reads back phase U, with the product number as its package
    // name.
    PreUpgradeInfo info = reader.getPreUpgradeInfo(context.getUpgradeId());
    assertEquals('U', info.getPhase());
    assertEquals("rules", info.getPkName());
    info.setStatus("1");
    // A status written through the writer is seen by the next read.
    new PreUpgradeWriter().updatePreUpgradeInfo(info);
    assertEquals("1", reader.getPreUpgradeInfo(context.getUpgradeId()).getStatus());
    assertTrue(reader.existsDeployInfo(context.getParam().getTaskId()));
    // existsDeployInfo finds the deploy record by task id, but existsPreUpgrade finds nothing for
    // it, because the pre-upgrade record was stored under the upgrade id.
    assertFalse(reader.existsPreUpgrade(context.getParam().getTaskId()));
  }
}
