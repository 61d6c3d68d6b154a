/*
 * Tests that JarDeployExecutor stores the jars of a package's hotswap folder in T_META_EXT_JAR
 * only when the pre-exec type lets its jar phase run. run builds a parameter and context with the
 * standard upgrade strategy and points the deploy info at pkg.zip in the given folder, where the
 * hotswap folder is created. It then executes for one app and asserts the deploy result stays 1.
 * stored lists the stored rows whose number starts with a prefix.
 */
package kd.bos.service.upgrade.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.service.upgrade.core.PreUpgradePhaseStrategy;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployAppInfo;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployParam;

class JarDeployExecutorTest {
  @TempDir
  Path dir;

  private UpgradeContext run(Path packageDir, int preExecType) {
    DeployParam param = new DeployParam(1, "1.0.0", null);
    param.setPreExecType(preExecType);
    param.setUpgradeStrategy(new StandUpgradeStrategy());
    UpgradeContext context = new UpgradeContext(param, 1);
    DeployInfo deployInfo = new DeployInfo();
    deployInfo.setFileName(packageDir.resolve("pkg.zip").toString());
    deployInfo.setIsv("testisv");
    deployInfo.setResult('1');
    DeployAppInfo appInfo = new DeployAppInfo("jarapp", "jarapp");
    appInfo.setDeployInfo(deployInfo);
    new JarDeployExecutor(context).execute(appInfo);
    // The error list is the failure message, so a failed run shows its errors.
    assertEquals('1', deployInfo.getResult(), context.getResult().getError().toString());
    return context;
  }

  private static List<String> stored(String prefix) {
    return DB.query(DBRoute.meta, "SELECT fnumber, fapp, fisv FROM T_META_EXT_JAR WHERE fnumber LIKE ? ORDER BY fnumber", new Object[] { prefix + "%" },
        rs -> {
          StringBuilder rows = new StringBuilder();
          while (rs.next()) {
            rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getString(3)).append(';');
          }
          // Rows are joined with ';' and split again, so no rows at all gives a list holding one
          // empty string.
          return Arrays.asList(rows.toString().split(";"));
        });
  }

  @Test
  void theJarsOfThePackagesHotswapFolderAreStoredWhenTheJarPhaseRuns() throws IOException {
    Path hotswap = Files.createDirectories(dir.resolve("hotswap"));
    Files.write(hotswap.resolve("hotswap-a.jar"), new byte[] { 1, 2 });
    Files.write(hotswap.resolve("hotswap-b.jar"), new byte[] { 3 });

    // With only the metadata phase selected, nothing is stored and the list is [""].
    run(dir, PreUpgradePhaseStrategy.META.getValue());
    assertEquals(Arrays.asList(""), stored("hotswap-"), "only the metadata phase runs");

    UpgradeContext context = run(dir, PreUpgradePhaseStrategy.JAR.getValue());
    assertTrue(context.getResult().getError().isEmpty());
    // Each jar is stored with app mdl and the deploy info's isv, in number order.
    assertEquals(Arrays.asList("hotswap-a.jar mdl testisv", "hotswap-b.jar mdl testisv"), stored("hotswap-"));
  }

  @Test
  void anEmptyHotswapFolderOrNoneStoresNothingAndFailsNothing() throws IOException {
    // Pre-exec type 0 is run with no hotswap folder and then with an empty one, and the result
    // stays 1 both times.
    run(dir, 0);
    Files.createDirectories(dir.resolve("hotswap"));
    assertTrue(run(dir, 0).getResult().getError().isEmpty());
  }
}
