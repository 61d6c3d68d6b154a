/*
 * Tests AutoClearDeployLogTask, which deletes old rows of T_LOG_DEPLOY, on rows of a single
 * package id that each test stores and then removes. Seven rows are stored with ids counting up
 * from base: five about 30 months old and two about 2 months old. Each test then checks which ids
 * survive a run with different parameters.
 */
package kd.bos.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployLog;

class AutoClearDeployLogTaskTest {
  private static final long PKG = 910001;
  /**
   * Scaling a fresh global id by ten leaves room for the seven offsets without clashing with other
   * rows.
   */
  private final long base = DB.genGlobalLongId() * 10;

  /** Five rows of 30 months ago and two of 2 months ago, of this test's package. */
  @BeforeEach
  void storeRows() {
    // The info call comes first so the log table exists before the raw delete and inserts.
    DeployLog.info(PKG, "1.0", DeployCategory.Package, "creates the table");
    DB.execute(DBRoute.log, "delete from T_LOG_DEPLOY where FPACKAGEID = ?", new Object[] { PKG });
    for (int i = 0; i < 7; i++) {
      // A month counts as 31 days: 30 months is 930 days back and 2 months is 62 days back.
      long age = (i < 5 ? 30 : 2) * 31L * 24 * 3600 * 1000;
      DB.execute(DBRoute.log, "insert into T_LOG_DEPLOY(FID, FPACKAGEID, FTYPE, FCATEGORY, FVER, FCONTENT, FDATETIME) values (?, ?, '1', '1', '1.0', 'x', ?)",
          new Object[] { base + i, PKG, new Timestamp(System.currentTimeMillis() - age) });
    }
  }

  @AfterEach
  void removeRows() {
    DB.execute(DBRoute.log, "delete from T_LOG_DEPLOY where FPACKAGEID = ?", new Object[] { PKG });
  }

  private static List<Long> left() {
    return DB.query(DBRoute.log, "select FID from T_LOG_DEPLOY where FPACKAGEID = ? order by FID", new Object[] { PKG }, rs -> {
      List<Long> ids = new java.util.ArrayList<>();
      while (rs.next()) {
        ids.add(rs.getLong(1));
      }
      return ids;
    });
  }

  private static void run(Object... keyValues) {
    Map<String, Object> params = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put((String) keyValues[i], keyValues[i + 1]);
    }
    new AutoClearDeployLogTask().execute(RequestContext.get(), params);
  }

  @Test
  void scheduledRunRemovesRowsOlderThanTheMonthCountAndKeepsNewerOnes() {
    run();
    assertEquals(Arrays.asList(base + 5, base + 6), left());
  }

  @Test
  void passesOfBatchSizeUpToThePassLimit() {
    // String and integer values are both passed. Two passes of two rows remove four of the five
    // old rows, leaving three; the next run, with no pass limit given, removes the last old row.
    run("batchSize", "2", "batchDeleteCount", 2);
    assertEquals(3, left().size());
    run("batchSize", 2);
    assertEquals(2, left().size());
  }

  @Test
  void monthCountFromTheParametersMovesTheCutoff() {
    // With a one-month cutoff, the two rows from 62 days back are old enough as well.
    run("deleteBeforeMonth", "1");
    assertEquals(0, left().size());
  }

  @Test
  void doesNothingForAMonthCountOrPassLimitThatIsNotPositive() {
    // Each of these runs must delete nothing, so the count is checked once after both.
    run("deleteBeforeMonth", 0);
    run("batchDeleteCount", "-1");
    assertEquals(7, left().size());
  }
}
