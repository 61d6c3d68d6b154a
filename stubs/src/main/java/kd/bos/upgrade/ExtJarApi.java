/*
 * Stand-in for the host's extension-jar API: the hot-deployed jars are the rows of T_META_EXT_JAR.
 * save hands the jars (each a map with name, desc, jar bytes, app and isv) to the project's
 * ExtJarExcutor, the store an upgrade uses, under the standard strategy; delete, clear,
 * enableDeployJar and disableDeployJar change the rows; reset loads the enabled jars again as this
 * node's jars of the account (getLoadedJars).
 */
package kd.bos.upgrade;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeStrategy;

public class ExtJarApi {
  private static final Map<String, List<String>> LOADED = new ConcurrentHashMap<>();

  public static void save(List<Map<String, Object>> jars) {
    try {
      Class<?> type = Class.forName("kd.bos.service.upgrade.process.ExtJarExcutor");
      Constructor<?> create = type.getConstructor(UpgradeStrategy.class);
      Method save = type.getDeclaredMethod("save", List.class);
      create.setAccessible(true);
      save.setAccessible(true);
      save.invoke(create.newInstance(new StandUpgradeStrategy()), jars);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void delete(List<Object[]> names) {
    DB.executeBatch(DBRoute.meta, "DELETE FROM T_META_EXT_JAR WHERE fnumber = ?", names);
  }

  public static void clear() {
    DB.execute(DBRoute.meta, "DELETE FROM T_META_EXT_JAR");
  }

  public static void enableDeployJar() {
    DB.execute(DBRoute.meta, "UPDATE T_META_EXT_JAR SET fenabled = ?", new Object[] { "1" });
  }

  public static void disableDeployJar() {
    DB.execute(DBRoute.meta, "UPDATE T_META_EXT_JAR SET fenabled = ?", new Object[] { "0" });
  }

  public static void reset(String accountId) {
    LOADED.put(accountId, DB.query(DBRoute.meta, "SELECT fnumber FROM T_META_EXT_JAR WHERE fenabled = ? ORDER BY fnumber",
        new Object[] { "1" }, rs -> {
          List<String> names = new ArrayList<>();
          while (rs.next()) {
            names.add(rs.getString(1));
          }
          return names;
        }));
  }

  /** The names of the jars that this node loaded for the account at its last reset. */
  public static List<String> getLoadedJars(String accountId) {
    return LOADED.getOrDefault(accountId, new ArrayList<>());
  }
}
